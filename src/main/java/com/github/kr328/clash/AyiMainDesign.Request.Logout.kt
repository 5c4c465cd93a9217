/*
 * A payload-free singleton `Request`, with generated `toString` and `equals`.
 */
package com.github.kr328.clash

data object Logout : Request()
