/*
 * Writes debug messages to logcat under one fixed tag.
 */
package com.github.kr328.clash.common.log

object Log {
    fun d(message: String) {
        android.util.Log.d("AyiAI", message)
    }
}
