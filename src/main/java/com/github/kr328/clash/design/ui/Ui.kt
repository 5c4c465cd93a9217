/*
 * Small UI value types: a two-length toast duration and four-sided insets.
 */
package com.github.kr328.clash.design.ui

enum class ToastDuration {
    Short, Long,
}

data class Insets(val start: Int, val top: Int, val end: Int, val bottom: Int)
