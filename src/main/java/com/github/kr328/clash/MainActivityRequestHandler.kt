/*
 * Sends each request from the main design to activity calls, core calls through withClash,
 * preferences or navigation. Remote.broadcasts.clashRunning and ServiceStore.ayiSyncPending decide
 * whether toggling, speed tests and node selection go ahead. Node selection and mode changes reach
 * the core through the action classes and then refresh the node list. Speed tests and the update
 * check are launched in separate scopes, so handle returns without waiting for them.
 */
package com.github.kr328.clash

import android.content.Context
import android.content.Intent
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.util.stopClashService
import com.github.kr328.clash.util.withClash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Routes a {@link AyiMainDesign.Request} to its actual side effect.
 */
class MainActivityRequestHandler(
    private val activity: MainActivity,
    private val design: AyiMainDesign,
) {
    suspend fun handle(request: AyiMainDesign.Request) {
        when (request) {
            // The broadcast running flag picks the direction: a running core is stopped, and
            // otherwise a start is requested.
            AyiMainDesign.Request.ToggleStatus -> {
                if (Remote.broadcasts.clashRunning) {
                    activity.stopClashService()
                } else {
                    activity.startClash(design)
                }
            }
            AyiMainDesign.Request.RefreshNodes -> {
                activity.fetchNodes(design)
                if (Remote.broadcasts.clashRunning) {
                    activity.triggerAutoSpeedTest(design, false, "")
                }
            }
            AyiMainDesign.Request.SyncProfile -> {
                // Manual sync: show progress, then poll the account state.
                design.setNodeMessage("正在同步最新节点…")
                // A manual sync passes true, while the polls driven by events pass false.
                activity.pollAccountState(design, true)
            }

            is AyiMainDesign.Request.SelectNode -> {
                // Guard: prevent selection while background sync is in progress.
                if (ServiceStore(activity).ayiSyncPending) {
                    design.setNodeMessage("正在同步后台最新分配，请稍候再选择节点")
                    // This return leaves handle altogether, so no pin is stored and no call
                    // reaches the core.
                    return
                }
                // Record the user's manual pick as the "pinned" node.
                activity.getSharedPreferences("ayi_ai_account", Context.MODE_PRIVATE)
                    .edit().putString("pinned_node", request.node).apply()
                withClash { MainActivitySelectNodeAction(request, activity).run(this) }
                // The list is fetched again so the design shows the new selection.
                activity.fetchNodes(design)
            }

            is AyiMainDesign.Request.TestGroup -> {
                activity.triggerAutoSpeedTest(design, true, request.group)
            }

            is AyiMainDesign.Request.TestNode -> {
                // Only test while the core runs and no background sync is pending.
                if (Remote.broadcasts.clashRunning && !ServiceStore(activity).ayiSyncPending) {
                    // Both paths are launched in the activity's scope, so handle does not wait for
                    // the test to finish.
                    activity.launch { testSingleNode(design, request.node, activity) }
                } else {
                    activity.launch { showAccelerationRequiredToast(design) }
                }
            }

            is AyiMainDesign.Request.SetMode -> {
                withClash { MainActivitySetModeAction(request).run(this) }
                // Reflect the change immediately in the UI.
                withContext(Dispatchers.Main) {
                    design.setMode(request.mode)
                }
                activity.fetchNodes(design)
            }

            AyiMainDesign.Request.OpenNetworkSettings -> {
                activity.startActivity(NetworkSettingsActivity::class.intent)
            }

            AyiMainDesign.Request.OpenAppSettings -> {
                activity.startActivity(AppSettingsActivity::class.intent)
            }

            AyiMainDesign.Request.OpenAbout -> {
                withContext(Dispatchers.Main) { showAboutDialog(activity) }
            }

            AyiMainDesign.Request.CheckUpdate -> {
                // This runs in AyiUpdater.scope rather than the activity's scope, so the check
                // does not depend on the activity's coroutines.
                AyiUpdater.scope.launch {
                    runUpdateCheck(explicit = true, activity = activity)
                }
            }

            AyiMainDesign.Request.Logout -> {
                // Stop clash, wipe account + cached YAML, return to login.
                activity.stopClashService()
                ServiceStore(activity).ayiAccountToken = ""
                // runCatching makes sure a failed delete cannot stop the rest of the logout steps.
                runCatching { File(activity.filesDir, "ayi_inline_staged.yaml").delete() }
                // This clears every key in this preferences file, including the pinned node.
                activity.getSharedPreferences("ayi_ai_account", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                // Using CLEAR_TASK together with NEW_TASK removes the existing activities from the
                // task, so Back cannot return to the main screen.
                activity.startActivity(
                    Intent(activity, AccountActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                )
                activity.finish()
            }
        }

    }
}
