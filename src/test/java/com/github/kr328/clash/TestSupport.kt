package com.github.kr328.clash

import android.os.Looper
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.service.StatusProvider
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import planserver.PlanServer

// The plan server stand-in, started once, with the app's endpoints pointed at it.
val plan: PlanServer by lazy {
    PlanServer().start().also { System.setProperty("ayi.endpoint", it.endpoint) }
}

fun freshState() {
    plan.accounts.clear()
    StatusProvider.serviceRunning = false
    Bridge.nativePatchOverrideMode(null)
}

// Runs the main looper until the condition holds, while IO work finishes on other threads.
fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met in $timeoutMs ms")
}
