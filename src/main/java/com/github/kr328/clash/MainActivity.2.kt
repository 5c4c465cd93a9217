/*
 * Returns a coroutine body for a node speed test that health-checks one group while a child job
 * polls the node list, then rescues a dead default and refreshes again, clearing the in-flight
 * flag however it ends.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.withClash
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private fun MainActivity.triggerAutoSpeedTestBlock(
    design: AyiMainDesign,
    manual: Boolean,
    groupHint: String,
): suspend CoroutineScope.() -> Unit = {
    // Keeps refreshing the node list while the health check is running
    val animJob = launch {
        while (isActive) {
            delay(950)
            runCatching { fetchNodes(design) }
        }
    }
    try {
        try {
            // Falls back from the configured group to the hint, then to a fixed group name.
            val g = nodeHealthCheckGroup.ifBlank { groupHint }.ifBlank { "🚀 节点选择" }
            withClash { healthCheck(g) }
            rescueDeadDefaultOnce()
            fetchNodes(design)
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            // Other failures are silent unless the run was manual.
            if (manual) {
                design.setNodeMessage("本次测速未完成，现有固定连接保持不变")
            }
        }
    } finally {
        // Stops the polling loop.
        animJob.cancel()
        nodeTestInFlight = false
    }
}
