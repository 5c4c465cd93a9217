/*
 * Turns each main-screen event into a fixed series of calls on the activity and its design. Most
 * branches reload with fetch and then fetchNodes. Several then start an automatic speed test,
 * which waits for Remote.broadcasts.clashRunning except on ClashStart. ActivityStart also starts
 * an expiry reminder, polls the account and records when it did so. A failed profile update only
 * shows a toast.
 */
package com.github.kr328.clash

import android.os.SystemClock
import com.github.kr328.clash.design.ui.ToastDuration
import com.github.kr328.clash.remote.Remote
import kotlinx.coroutines.launch

/**
 * Reacts to {@link BaseActivity.Event}s delivered to the main screen.
 */
class MainActivityEventCollector(
    private val activity: MainActivity,
    private val design: AyiMainDesign,
) {
    /**
     * Calls in a branch run one after another in this coroutine, except for work handed to
     * activity.launch.
     */
    suspend fun handle(event: BaseActivity.Event) {
        when (event) {
            BaseActivity.Event.ProfileChanged,
            BaseActivity.Event.ClashStop,
            BaseActivity.Event.ServiceRecreated -> {
                activity.fetch(design)
                activity.fetchNodes(design)
            }

            BaseActivity.Event.ProfileLoaded -> {
                activity.fetch(design)
                activity.fetchNodes(design)
                if (Remote.broadcasts.clashRunning) {
                    activity.triggerAutoSpeedTest(design, false, "")
                }
            }

            BaseActivity.Event.ActivityStart -> {
                // Surface any unused / expiring plan time.
                activity.launch {
                    // This is launched in the activity's scope, so the reminder runs alongside the
                    // rest of this branch instead of holding it up.
                    AccountPlanExpiry.entryExpiryReminder(activity)
                }

                activity.entryExpiryReminderPending = true
                activity.disableLegacyScheduledRefresh()
                activity.pollAccountState(design, false)
                // elapsedRealtime is monotonic and ignores wall-clock changes, so later
                // elapsedRealtime readings can be compared with this value to measure the time
                // since the last poll.
                activity.lastAccountPollAt = SystemClock.elapsedRealtime()
                activity.fetch(design)
                activity.fetchNodes(design)
                if (Remote.broadcasts.clashRunning) {
                    activity.triggerAutoSpeedTest(design, false, "")
                }
            }

            BaseActivity.Event.ClashStart -> {
                activity.fetch(design)
                activity.fetchNodes(design)
                // Unlike the other branches, there is no clashRunning check here, because this
                // event itself reports that the core started.
                activity.triggerAutoSpeedTest(design, false, "")
            }

            BaseActivity.Event.ProfileUpdateCompleted -> {
                activity.fetch(design)
                activity.fetchNodes(design)
                if (Remote.broadcasts.clashRunning) {
                    activity.triggerAutoSpeedTest(design, false, "")
                }
            }

            BaseActivity.Event.ProfileUpdateFailed -> {
                // Only a long toast is shown, and nothing is reloaded after a failed update.
                design.showToast("同步未完成，请稍后重试", ToastDuration.Long)
            }

            else -> {
                // Other events need no action here.
            }
        }

    }
}
