/*
 * Runnable that either re-requests insets on the design's root frame (kind 0) or animates a tab
 * icon back to full scale over 140 ms.
 */
package com.github.kr328.clash

internal class MainDesignRunnable(
    private val kind: Int,
    private val target: Any,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as AyiMainDesign).rootFrame.requestApplyInsets()
            else -> (target as AyiMainDesign.TabIconView).animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(140L)
                .start()
        }
    }
}
