/*
 * Runs a health check on one node and then reloads the node list. The node stays marked as under
 * test in the UI until this finishes.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.ui.ToastDuration
import com.github.kr328.clash.util.withClash

/** 加速未开启时提示用户，不进行单节点测速。 */
suspend fun showAccelerationRequiredToast(design: AyiMainDesign) {
    design.showToast("请先开启加速后再测速单个节点", ToastDuration.Long)
}

suspend fun testSingleNode(design: AyiMainDesign, nodeName: String, activity: MainActivity) {
    design.setTestingSingleNode(nodeName)
    try {
        // Errors from the check or the node reload show a retry toast instead of propagating.
        try {
            withClash {
                testSingleNodeHealthCheck(this, nodeName)
            }
            activity.fetchNodes(design)
        } catch (e: Exception) {
            design.showToast("单节点测速未完成，请重试", ToastDuration.Long)
        }
    } finally {
        design.setTestingSingleNode("")
    }
}
