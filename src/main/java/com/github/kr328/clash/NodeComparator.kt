/*
 * Orders (index, proxy) pairs for the node list in tiers. Timed-out proxies go last. When pinning
 * is on, indices 0 to 2 come first in index order. After that, measured delays come ahead of
 * unmeasured ones. Within the measured tier, the design's active chip decides between list order
 * and fastest-first.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.Proxy

class NodeComparator(
    val design: AyiMainDesign,
    val pinTopThree: Boolean,
) : Comparator<Pair<Number, Proxy>> {
    override fun compare(left: Pair<Number, Proxy>, right: Pair<Number, Proxy>): Int {
        // Delays of 60000 and more count as timed out and sort last.
        val leftTimedOut = (left.second.delay >= 60000)
        if (leftTimedOut != (right.second.delay >= 60000)) {
            return if (leftTimedOut) 1 else -1
        }
        // With pinning, indices 1 and 7 compare as -1, so 1 stays ahead whatever their delays.
        if (this.pinTopThree) {
            val leftIndex = left.first
            val rightIndex = right.first
            val leftIsTop = leftIndex.toInt() < 3
            val rightIsTop = rightIndex.toInt() < 3
            if (leftIsTop != rightIsTop) {
                return if (leftIsTop) -1 else 1
            }
            if (leftIsTop && rightIsTop) {
                return leftIndex.toInt().compareTo(rightIndex.toInt())
            }
        }
        val leftDelay = left.second.delay
        // A delay of zero or below counts as unmeasured, so it sorts after any real measurement.
        val leftMeasured = leftDelay in 1..59999
        val rightDelay = right.second.delay
        val rightMeasured = rightDelay in 1..59999
        return if (leftMeasured == rightMeasured) {
            // Under the 全部 chip, or when both delays are unmeasured, the list index keeps its
            // order. Otherwise the lower delay wins, so 80 sorts before 240.
            if (this.design.activeChip == "全部" || !leftMeasured || !rightMeasured) {
                left.first.toInt().compareTo(right.first.toInt())
            } else {
                left.second.delay.compareTo(right.second.delay)
            }
        } else if (leftMeasured) -1 else 1
    }
}
