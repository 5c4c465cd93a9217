/*
 * A singleton subtype of the sealed `Request` that carries no fields.
 */
package com.github.kr328.clash

data object OpenAbout : Request()
