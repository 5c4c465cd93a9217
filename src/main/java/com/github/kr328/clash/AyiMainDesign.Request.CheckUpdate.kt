/*
 * A singleton request with no data; being a data object, it equals only itself.
 */
package com.github.kr328.clash

data object CheckUpdate : Request()
