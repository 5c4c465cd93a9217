/*
 * Small helpers used across the app. intent builds an explicit Intent for a class through the
 * global application context. setUUID stores a UUID as the "uuid" string extra. ticker gives a
 * channel of elapsed milliseconds.
 */
package com.github.kr328.clash.common.util

import android.content.ComponentName
import android.content.Intent
import com.github.kr328.clash.common.Global
import java.util.UUID
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

val KClass<*>.intent: Intent
    get() = Intent().setComponent(ComponentName(Global.application, java))

fun Intent.setUUID(uuid: UUID): Intent = putExtra("uuid", uuid.toString())

// Sends the elapsed time every period until the scope ends; a slow reader skips ticks.
fun CoroutineScope.ticker(period: Long): ReceiveChannel<Long> {
    // CONFLATED keeps only the newest value, so send never suspends; with period 1000, a reader
    // that comes back 3 s late gets one value near 3000.
    val channel = Channel<Long>(Channel.CONFLATED)
    launch {
        val start = System.currentTimeMillis()
        // The loop ends only when the scope is cancelled; the channel itself is never closed.
        while (true) {
            delay(period)
            channel.send(System.currentTimeMillis() - start)
        }
    }
    return channel
}
