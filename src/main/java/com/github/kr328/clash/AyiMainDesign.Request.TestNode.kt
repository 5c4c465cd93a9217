package com.github.kr328.clash

/**
 * A data class `Request` carrying one node-name string, compared by value.
 */
data class TestNode(val node: String) : Request()
