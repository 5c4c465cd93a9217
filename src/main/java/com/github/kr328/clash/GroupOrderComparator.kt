/*
 * Orders proxy group names for the node list and the dead-default rescue: the core's GLOBAL group
 * comes first in global mode and last otherwise; the rest keep their order.
 */
package com.github.kr328.clash

class GroupOrderComparator(val global: Boolean) : Comparator<String> {
    override fun compare(left: String, right: String): Int {
        val leftRank = if ((left == "GLOBAL") == global) 0 else 1
        val rightRank = if ((right == "GLOBAL") == global) 0 else 1
        return leftRank.compareTo(rightRank)
    }
}
