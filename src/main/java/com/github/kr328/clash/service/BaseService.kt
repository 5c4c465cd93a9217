/*
 * Ties a plain Android service to the shared ClashRuntime. The runtime starts when the service is
 * created and stops before the service's coroutine scope is cancelled. Binding is refused, because
 * onBind returns null.
 */
package com.github.kr328.clash.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class BaseService : Service(), CoroutineScope by MainScope() {
    private val runtime by lazy { ClashRuntime(this, this) }

    override fun onCreate() {
        super.onCreate()
        runtime.start()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        runtime.stop()
        // Cancelled after runtime.stop, so the coroutines the runtime launched in this scope end
        // together with the service.
        cancel()
        super.onDestroy()
    }
}

/**
 * Runs the core as a local proxy, without a VPN interface.
 */
class ClashService : BaseService()
