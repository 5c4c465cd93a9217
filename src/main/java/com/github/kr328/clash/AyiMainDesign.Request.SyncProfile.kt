package com.github.kr328.clash

/**
 * A data object `Request` with no payload, shared as a single instance.
 */
data object SyncProfile : Request()
