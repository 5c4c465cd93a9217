package com.github.kr328.clash.remote

import com.github.kr328.clash.service.StatusProvider

/**
 * The service runs in the app's own process, so its running state is read where it is kept.
 */
object Remote {
    val broadcasts = Broadcasts()

    class Broadcasts {
        val clashRunning: Boolean
            get() = StatusProvider.serviceRunning
    }
}
