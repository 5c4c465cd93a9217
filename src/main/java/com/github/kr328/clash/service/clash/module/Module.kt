/*
 * Base class for service modules. Subclasses implement run, may register receivers through
 * receiveBroadcast, and report stop reasons through enqueueEvent. execute runs the subclass, and
 * whether run returns or throws, it unregisters every receiver registered through
 * receiveBroadcast. Events go into an unlimited channel, so enqueueEvent neither suspends nor
 * drops them. ClashRuntime reads that channel.
 */
package com.github.kr328.clash.service.clash.module

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * One part of the running service. An event it enqueues is a reason for the service to stop.
 */
abstract class Module<E>(val service: Service) {
    private val receivers = ArrayList<BroadcastReceiver>()
    private val eventChannel = Channel<E>(Channel.UNLIMITED)

    val events: ReceiveChannel<E>
        get() = eventChannel

    protected abstract suspend fun run()

    suspend fun execute() {
        try {
            run()
        } finally {
            // Each unregister is wrapped on its own, so one failure does not leave the remaining
            // receivers registered.
            receivers.forEach { runCatching { service.unregisterReceiver(it) } }
            receivers.clear()
        }
    }

    protected fun enqueueEvent(event: E) {
        eventChannel.trySend(event)
    }

    protected fun receiveBroadcast(configure: IntentFilter.() -> Unit): Channel<Intent> {
        // CONFLATED keeps only the newest intent, so a slow reader gets the latest broadcast
        // rather than every one.
        val channel = Channel<Intent>(Channel.CONFLATED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                channel.trySend(intent)
            }
        }
        val filter = IntentFilter().apply(configure)
        if (Build.VERSION.SDK_INT >= 33) service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else service.registerReceiver(receiver, filter)
        receivers += receiver
        return channel
    }
}
