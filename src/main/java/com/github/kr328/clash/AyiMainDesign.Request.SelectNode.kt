package com.github.kr328.clash

/**
 * A data class `Request` carrying two strings; values compare equal when both match.
 */
data class SelectNode(val group: String, val node: String) : Request()
