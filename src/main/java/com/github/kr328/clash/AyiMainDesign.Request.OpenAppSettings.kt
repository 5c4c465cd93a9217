/*
 * A data object `Request`; every reference points to one shared instance.
 */
package com.github.kr328.clash

data object OpenAppSettings : Request()
