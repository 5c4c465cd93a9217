/*
 * Stores the node under test, null for none, then re-renders the nodes.
 */
package com.github.kr328.clash

internal suspend fun AyiMainDesign.applyTestingSingleNode(node: String?) {
    testingSingleNode = node
    renderNodes()
}
