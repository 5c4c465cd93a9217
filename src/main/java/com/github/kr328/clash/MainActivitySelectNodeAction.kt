/*
 * Selects a node through the core client. It first reads the group's current node and patches the
 * selector only when that node differs from the requested one.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

/**
 * Side effects for {@link AyiMainDesign.Request.SelectNode}. Selects
 * the chosen node in its group unless it is already the current one.
 */
class MainActivitySelectNodeAction(
    private val request: AyiMainDesign.Request,
    private val activity: MainActivity,
) {
    suspend fun run(client: IClashManager) {
        // The cast throws ClassCastException if the action was built with any request other than
        // SelectNode.
        val selection = request as AyiMainDesign.Request.SelectNode
        // Skip the patch when the node is already selected
        val current = client.queryProxyGroup(selection.group, activity.uiStore.proxySort).now
        // For example, if the group's now value already equals the requested node, no patch is
        // sent.
        if (current != selection.node) {
            client.patchSelector(selection.group, selection.node)
        }
    }
}
