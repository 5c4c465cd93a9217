/*
 * Runs the shared runtime inside a VpnService after trying to establish a tun interface. The
 * descriptor is kept so that onDestroy can close it after the runtime has stopped.
 */
package com.github.kr328.clash.service

import android.net.VpnService
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Runs the core behind a VPN interface that routes the device's traffic.
 */
class TunService : VpnService(), CoroutineScope by MainScope() {
    private val runtime by lazy { ClashRuntime(this, this) }
    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        // Any failure, including establish returning null when the app is not prepared for VPN,
        // leaves tun null, and the runtime still starts.
        tun = runCatching {
            Builder().setSession("Ayi AI").setMtu(9000).addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0).addDnsServer("172.19.0.2").establish()
        }.getOrNull()
        runtime.start()
    }

    override fun onDestroy() {
        runtime.stop()
        runCatching { tun?.close() }
        cancel()
        super.onDestroy()
    }
}
