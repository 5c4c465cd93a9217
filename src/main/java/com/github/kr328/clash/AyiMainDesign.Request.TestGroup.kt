package com.github.kr328.clash

/**
 * A data class `Request` holding one group-name string; equality compares that string.
 */
data class TestGroup(val group: String) : Request()
