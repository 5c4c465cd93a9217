/*
 * Keeps a working node selected in the first Selector group that has proxies, and stores it under
 * pinned_node. Candidates exclude nested groups and service-notice entries. A pinned node with a
 * valid delay, or a healthy current node, is left in place. Otherwise the best valid candidate is
 * selected through patchSelector and pinned.
 */
package com.github.kr328.clash

import android.content.SharedPreferences
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.remote.IClashManager

internal class RescueDeadDefaultAction(
    private val activity: MainActivity,
    private val pinned: String,
    private val prefs: SharedPreferences,
) {
    suspend operator fun invoke(clash: IClashManager) {
        val mode = clash.queryTunnelState().mode
        val global = mode == TunnelState.Mode.Global
        // The comparator is built with the Global-mode flag, so the search order depends on the
        // tunnel mode.
        val groups = clash.queryProxyGroupNames(activity.uiStore.proxyExcludeNotSelectable)
            .sortedWith(GroupOrderComparator(global))
        var target: Pair<String, ProxyGroup>? = null
        for (name in groups) {
            val group = clash.queryProxyGroup(name, activity.uiStore.proxySort)
            if (group.type == "Selector" && group.proxies.isNotEmpty()) {
                target = name to group
                break
            }
        }
        val (groupName, group) = target ?: return
        val candidates = group.proxies.filter { !it.isGroup && !activity.isServiceNotice(it.title + " " + it.name) }
        if (candidates.isEmpty()) return
        // Keep a pinned node as long as it is still in the selector with a valid delay.
        if (pinned.isNotBlank() && candidates.any { it.name == pinned && it.delay in 1 until 60000 }) return
        // A delay counts as valid only within 1..59999, so 0 or 60000 marks the node as dead.
        val currentOk = candidates.firstOrNull { it.name == group.now }?.delay
            ?.let { it in 1 until 60000 } == true
        if (currentOk) {
            if (pinned.isBlank()) {
                prefs.edit().putString("pinned_node", group.now).apply()
            }
            return
        }
        val best = candidates.filter { it.delay in 1 until 60000 }
            .sortedWith(ProxyDelayComparator())
            .let { choices -> choices.firstOrNull { !activity.isHkMoCnNode(it.title + " " + it.name) } ?: choices.firstOrNull() }
        // With no valid candidate, or when the best candidate is already current, nothing is
        // changed.
        if (best != null && best.name != group.now) {
            clash.patchSelector(groupName, best.name)
            prefs.edit().putString("pinned_node", best.name).apply()
        }
    }
}
