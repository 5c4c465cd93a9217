package com.github.kr328.clash.core.util

// Scales a byte count down by 1024 until it fits, returning the value and its unit.
fun scaleTraffic(bytes: Long): Pair<Double, String> {
    var value = bytes.toDouble()
    for (unit in listOf("B", "KB", "MB", "GB")) {
        if (value < 1024) return value to unit
        value /= 1024
    }
    return value to "TB"
}

fun trafficString(scaled: Pair<Double, String>): String =
    if (scaled.second == "B") "${scaled.first.toLong()} B" else String.format(java.util.Locale.US, "%.2f %s", scaled.first, scaled.second)
