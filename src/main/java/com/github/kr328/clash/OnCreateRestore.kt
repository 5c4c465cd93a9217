/*
 * Delegates directly to restore with the token and adds nothing else.
 */
package com.github.kr328.clash

internal suspend fun AccountActivity.onCreateRestore(token: String) = restore(token)
