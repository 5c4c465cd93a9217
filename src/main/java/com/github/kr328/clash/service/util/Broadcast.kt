/*
 * Helpers for broadcasts limited to this package and for the directory that holds imported
 * profiles.
 */
package com.github.kr328.clash.service.util

import android.content.Context
import android.content.Intent
import java.io.File

fun Context.sendBroadcastSelf(intent: Intent) {
    // setPackage limits delivery to receivers inside this app's own package.
    sendBroadcast(intent.setPackage(packageName))
}

val Context.importedDir: File
    get() = filesDir.resolve("imported")
