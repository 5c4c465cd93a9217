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

// Marks the account's plan paid for 30 days, as only test code may.
fun markPaid(account: PlanServer.Account) {
    account.status = "active"
    account.expiresAt = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
}

// Signs in to a paid account over the plan API as AccountActivity does and keeps the token where the app reads it.
fun signIn(context: android.content.Context, user: String = "alice"): String {
    markPaid(plan.accounts.getOrPut(user) { PlanServer.Account(user, "secret") })
    val connection = java.net.URL(plan.endpoint + "/api/app/login").openConnection() as java.net.HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { it.write("{\"username\":\"$user\",\"password\":\"secret\"}".toByteArray()) }
    val token = org.json.JSONObject(connection.inputStream.readBytes().toString(Charsets.UTF_8)).getString("token")
    context.getSharedPreferences("ayi_ai_account", 0).edit().putString("token", token).putString("username", user).commit()
    com.github.kr328.clash.service.store.ServiceStore(context).ayiAccountToken = token
    return token
}

// Runs the main looper until the condition holds, while IO work finishes on other threads.
fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met in $timeoutMs ms")
}
