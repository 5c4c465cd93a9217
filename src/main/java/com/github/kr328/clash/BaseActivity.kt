/*
 * Gives screens a base activity that runs a suspend main() and feeds it events. onCreate registers
 * a receiver for five service broadcasts and then launches main on the activity's main scope. The
 * receiver and onStart push Event values into an unbounded channel that main reads. A subclass
 * shows its screen through setContentDesign. onDestroy unregisters the receiver and cancels the
 * scope, which ends main.
 */
package com.github.kr328.clash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.design.Design
import com.github.kr328.clash.design.store.UiStore
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * An activity that runs main() as a coroutine, shows one design, and turns the service's
 * broadcasts into events.
 */
abstract class BaseActivity<D : Design<*>> : ComponentActivity(), CoroutineScope by MainScope() {
    enum class Event {
        ActivityStart, ServiceRecreated, ClashStart, ClashStop,
        ProfileChanged, ProfileLoaded, ProfileUpdateCompleted, ProfileUpdateFailed,
    }

    /**
     * Unbounded, so trySend from the receiver or onStart never fails for lack of room, and events
     * wait until main reads them.
     */
    val events = Channel<Event>(Channel.UNLIMITED)
    val uiStore by lazy { UiStore(this) }
    /**
     * Null until setContentDesign runs; only this class can set it.
     */
    var design: D? = null
        private set

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intents.ACTION_SERVICE_RECREATED -> events.trySend(Event.ServiceRecreated)
                Intents.ACTION_CLASH_STARTED -> events.trySend(Event.ClashStart)
                Intents.ACTION_CLASH_STOPPED -> {
                    // A stop reason, when present, is shown as a long toast before the stop event
                    // is queued.
                    intent.getStringExtra("stop_reason")?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
                    events.trySend(Event.ClashStop)
                }
                Intents.ACTION_PROFILE_CHANGED -> events.trySend(Event.ProfileChanged)
                Intents.ACTION_PROFILE_LOADED -> events.trySend(Event.ProfileLoaded)
            }
        }
    }

    abstract suspend fun main()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter().apply {
            listOf(
                Intents.ACTION_SERVICE_RECREATED, Intents.ACTION_CLASH_STARTED, Intents.ACTION_CLASH_STOPPED,
                Intents.ACTION_PROFILE_CHANGED, Intents.ACTION_PROFILE_LOADED,
            ).forEach(::addAction)
        }
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
        // main starts only after the receiver is registered, so service broadcasts from then on
        // reach the channel.
        launch { main() }
    }

    override fun onStart() {
        super.onStart()
        // Sent on every onStart, so main can react each time the screen comes back to the
        // foreground.
        events.trySend(Event.ActivityStart)
    }

    override fun onDestroy() {
        // Unregistering before cancel stops new broadcasts from arriving while the scope shuts
        // down.
        unregisterReceiver(receiver)
        cancel()
        super.onDestroy()
    }

    fun setContentDesign(design: D) {
        this.design = design
        setContentView(design.root)
    }

    /**
     * Suspends until the launched activity returns, then resumes with the contract's parsed
     * result; each call registers a new launcher.
     */
    suspend fun <I, O> startActivityForResult(contract: ActivityResultContract<I, O>, input: I): O =
        suspendCancellableCoroutine { continuation ->
            registerForActivityResult(contract) { continuation.resume(it) }.launch(input)
        }
}
