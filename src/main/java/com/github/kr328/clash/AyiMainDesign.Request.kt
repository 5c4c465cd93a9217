/*
 * Sealed base type; the request objects and classes that follow all extend it.
 */
package com.github.kr328.clash

sealed class Request
