/*
 * A field-less `Request` singleton, so a `when` can match it directly.
 */
package com.github.kr328.clash

data object OpenNetworkSettings : Request()
