/*
 * Runs the shared start and stop sequence for both service kinds. start puts the service in the
 * foreground with a low-importance notice and listens for a stop broadcast. It then raises the
 * running flag and launches each module, each with a watcher that turns the module's first event
 * into a stopped broadcast and stopSelf. A telemetry sampler runs every ten seconds alongside
 * them. stop lowers the flag, clears the current profile and announces the stop. The coroutines
 * are left to the owning scope's cancellation.
 */
package com.github.kr328.clash.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.service.clash.module.AyiAccountModule
import com.github.kr328.clash.service.clash.module.ConfigurationModule
import com.github.kr328.clash.service.util.sendBroadcastSelf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * What ClashService and TunService run alike: the foreground notice, the modules that load the
 * profile and follow the account, usage sampling, and the stop request.
 */
internal class ClashRuntime(private val service: Service, private val scope: CoroutineScope) {
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = service.stopSelf()
    }

    fun start() {
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On API 26 and later a notification channel must exist before a foreground notice can be
        // built on it.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel("clash", "Ayi AI", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(service, "clash")
        } else @Suppress("DEPRECATION") Notification.Builder(service)
        service.startForeground(1, builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Ayi AI").build())

        val filter = IntentFilter(Intents.ACTION_CLASH_REQUEST_STOP)
        // From API 33 a receiver must declare whether it is exported. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching the stop receiver.
        if (Build.VERSION.SDK_INT >= 33) service.registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else service.registerReceiver(stopReceiver, filter)

        // Set before the modules launch, so calls guarded by ClashManager's running check succeed
        // from this point on.
        StatusProvider.serviceRunning = true
        listOf(ConfigurationModule(service), AyiAccountModule(service)).forEach { module ->
            scope.launch { module.execute() }
            scope.launch {
                // Only each module's first event is awaited, and any one event is enough to stop
                // the whole service.
                val reason = module.events.receive()
                service.sendBroadcastSelf(Intent(Intents.ACTION_CLASH_STOPPED).putExtra("stop_reason", reason.toString()))
                service.stopSelf()
            }
        }
        scope.launch {
            while (true) {
                delay(10_000L)
                // A failed sample is swallowed, so the loop keeps going until the scope is
                // cancelled.
                runCatching { ManagedTelemetry.sample(service) }
            }
        }
        service.sendBroadcastSelf(Intent(Intents.ACTION_CLASH_STARTED))
    }

    fun stop() {
        // runCatching absorbs the exception thrown when the receiver was never registered, for
        // example when start failed before the registration.
        runCatching { service.unregisterReceiver(stopReceiver) }
        StatusProvider.serviceRunning = false
        StatusProvider.currentProfile = null
        service.sendBroadcastSelf(Intent(Intents.ACTION_CLASH_STOPPED))
    }
}
