/*
 * On each tick, while the service is running, reads the combined traffic total and shows download
 * and upload text, ignoring failures. It then asks the activity to refresh node snapshots every 15
 * seconds when no node test is in flight. Once a minute it also reports the device and polls
 * account state.
 */
package com.github.kr328.clash

import android.os.SystemClock
import com.github.kr328.clash.core.util.scaleTraffic
import com.github.kr328.clash.core.util.trafficString
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.withClash
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.SelectBuilder

internal class TrafficTickAction(
    private val activity: MainActivity,
    private val select: SelectBuilder<*>,
    private val screen: AyiMainDesign,
) {
    suspend operator fun invoke(tick: Long) {
        if (Remote.broadcasts.clashRunning) try {
            val total = withClash { MainActivityTrafficQuery().query(this) }
            // The Long packs both counters: the low 32 bits are download and the high 32 bits
            // upload, so 0x0000_0002_0000_0005 gives 5 down and 2 up.
            val down = total and 0xffff_ffffL
            val up = total ushr 32
            val downTxt = trafficString(scaleTraffic(down))
            val upTxt = trafficString(scaleTraffic(up))
            screen.setTraffic(downTxt, upTxt)
        } catch (_: Throwable) {
            // Polling failures are ignored; the next tick tries again.
        }
        // 自动节点快照：VPN 在跑就每 15s 同步一次。
        val now = SystemClock.elapsedRealtime()
        if (
            Remote.broadcasts.clashRunning &&
            !activity.nodeTestInFlight &&
            now - activity.lastNodeSnapshotAt >= 15_000L
        ) {
            activity.fetchNodes(screen)
        }
        if (now - activity.lastAccountPollAt >= TimeUnit.MINUTES.toMillis(1)) {
            // The timestamp is set before launching so later ticks within the minute skip this
            // branch.
            activity.lastAccountPollAt = now
            activity.launch { activity.reportAyiDevice() }
            activity.pollAccountState(screen, manual = false)
        }
    }
}
