/*
 * Starts a service as a foreground service on Android 8.0 and later, and with plain startService
 * before that.
 */
package com.github.kr328.clash.common.compat

import android.content.Context
import android.content.Intent
import android.os.Build

fun Context.startForegroundServiceCompat(intent: Intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
}
