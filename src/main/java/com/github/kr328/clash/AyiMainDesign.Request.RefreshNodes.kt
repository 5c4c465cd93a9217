/*
 * A singleton `Request` with no arguments; equality is identity with the object.
 */
package com.github.kr328.clash

data object RefreshNodes : Request()
