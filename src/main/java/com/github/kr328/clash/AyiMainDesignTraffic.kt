/*
 * Writes preformatted download and upload rate texts into their labels.
 */
package com.github.kr328.clash

internal suspend fun AyiMainDesign.applyTraffic(downText: String, upText: String) {
    downRate.text = downText
    upRate.text = upText
}
