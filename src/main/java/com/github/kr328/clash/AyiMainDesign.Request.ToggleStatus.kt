package com.github.kr328.clash

/**
 * A data object subtype of `Request` with no fields and one instance.
 */
data object ToggleStatus : Request()
