/*
 * Process-wide service state that the service writes and other threads read, hence the volatile
 * fields.
 */
package com.github.kr328.clash.service

object StatusProvider {
    @Volatile
    var serviceRunning = false

    @Volatile
    var currentProfile: String? = null
}
