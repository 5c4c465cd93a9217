/*
 * Pushes a proxy group's current state into the main screen. Group entries are filtered out, and
 * the remaining list is checked for whether only notice nodes are left. That result,
 * `routeBroken`, decides the alert card, the selected-node text, the status line, and the warning
 * flags on the stage, toggle and background. The stage's latency and destination come from
 * whichever node is active. `currentGroup`, `currentNode`, `allNodes` and `routeBroken` are all
 * set before `renderNodes()` runs at the end.
 */
package com.github.kr328.clash

import android.view.View
import com.github.kr328.clash.core.model.Proxy

/**
 * ★ applySetNodes：设置节点状态
 */
internal fun AyiMainDesign.applySetNodes(group: String, now: String, nodes: List<Proxy>, activeNode: String) {
    currentGroup = group
    currentNode = now
    // Group entries are dropped, so the counts and lookups below only see leaf proxies.
    allNodes = nodes.filterNot { it.isGroup }

    // ★ 判断是否只剩公告节点（没有真实可用的专线）
    val realNodes = allNodes.filter { !AyiMainDesign.isNoticeNode(it.title + " " + it.name) }
    // True only when nodes exist and every one is a notice node. An empty list leaves it false.
    routeBroken = allNodes.isNotEmpty() && realNodes.isEmpty()

    // Falls back from `activeNode` to `now`, then to a fixed label when both are blank.
    val fixedNode = activeNode.ifBlank { now }.ifBlank { "固定高速地区" }
    if (routeBroken) {
        val joinedNodes = allNodes.joinToString(" ") { it.title + " " + it.name }
        routeAlertTitle.text = when {
            joinedNodes.contains("流量") || joinedNodes.contains("用完") || joinedNodes.contains("耗尽") -> "当前分配的专线流量已用完"
            else -> "当前分配的专线已到期或暂不可用"
        }
        routeAlertDesc.text = "您的会员仍在有效期内，但当前分配的专线节点已失效。请点击下方按钮联系微信 demo_support 免费切换新线路。"
        routeAlertCard.visibility = View.VISIBLE

        selectedNode.text = "当前暂无可用高速专线"
        nodeStatus.text = "检测到当前专线已失效，请联系客服微信 demo_support 免费换线"
    } else {
        routeAlertCard.visibility = View.GONE
        selectedNode.text = fixedNode
        // Only delays from 1 to 59999 count as measured. For example, delays [120, 0, 60000] give
        // 1 available out of 3.
        val availableCount = realNodes.count { it.delay in 1..59999 }
        nodeStatus.text = if (availableCount > 0) {
            "测速完成：可用 $availableCount / ${realNodes.size} 条 · 已固定当前地区防封号"
        } else {
            "共 ${realNodes.size} 条专线 · 开启加速后自动检测真实延迟"
        }
    }

    val targetName = activeNode.ifBlank { now }
    // Only real nodes are searched, so a notice node's name yields latency 0.
    val selectedNodeInfo = realNodes.firstOrNull { it.name == targetName }
    meridianStage.latencyMs = (selectedNodeInfo?.delay ?: 0).let { if (it in 1..59999) it else 0 }
    when {
        // The first matching branch wins, and Latin codes match case-insensitively. A name
        // containing both "JP" and "HK" maps to Tokyo.
        targetName.contains("日本") || targetName.contains("JP", true) -> { meridianStage.destCode = "TYO"; meridianStage.destLabel = "日本 · Tokyo" }
        targetName.contains("新加坡") || targetName.contains("SG", true) -> { meridianStage.destCode = "SIN"; meridianStage.destLabel = "新加坡 · SG" }
        targetName.contains("美国") || targetName.contains("US", true) -> { meridianStage.destCode = "LAX"; meridianStage.destLabel = "美国 · US" }
        targetName.contains("台湾") || targetName.contains("TW", true) -> { meridianStage.destCode = "TPE"; meridianStage.destLabel = "台湾 · Taipei" }
        targetName.contains("香港") || targetName.contains("HK", true) -> { meridianStage.destCode = "HKG"; meridianStage.destLabel = "香港 · HK" }
        targetName.contains("英国") || targetName.contains("伦敦") || targetName.contains("UK", true) -> { meridianStage.destCode = "LHR"; meridianStage.destLabel = "英国 · London" }
        else -> { meridianStage.destCode = "GLB"; meridianStage.destLabel = "全球专属节点" }
    }
    meridianStage.invalidate()

    // ★ 更新线路舞台状态
    val shouldConnect = meridianStage.isConnected && !routeBroken
    // This can only clear the connected state, never set it. The redraw happens only when a flag
    // actually changes.
    if (meridianStage.isConnected != shouldConnect || meridianStage.warning != routeBroken) {
        meridianStage.isConnected = shouldConnect
        meridianStage.warning = routeBroken
        meridianStage.invalidate()
    }
    
    // ★ 同步滑动开关状态（节点失效时进入警告状态）
    val shouldCeramicActive = meridianStage.isConnected && !routeBroken
    ceramicToggle.target = if (shouldCeramicActive && !routeBroken) 1f else 0f
    ceramicToggle.warning = routeBroken
    ceramicToggle.lastTick = 0
    ceramicToggle.invalidate()

    // ★ 更新渐变背景
    val shouldAuroraActive = meridianStage.isConnected && !routeBroken
    if (auroraBg.connected != shouldAuroraActive || auroraBg.warning != routeBroken) {
        auroraBg.connected = shouldAuroraActive
        auroraBg.warning = routeBroken
        auroraBg.invalidate()
    }

    // Runs last, after the node fields and `routeBroken` have been updated.
    renderNodes()
}
