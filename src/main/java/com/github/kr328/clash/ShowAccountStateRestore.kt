/*
 * Forwards the token to restore and returns its result unchanged.
 */
package com.github.kr328.clash

internal suspend fun AccountActivity.showAccountStateRestore(token: String) = restore(token)
