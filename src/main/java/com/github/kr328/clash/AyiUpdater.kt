/*
 * Checks the server for a newer app version and offers the download link in a dialog. check
 * launches runUpdateCheck on a main-thread scope, and the request itself runs on the IO
 * dispatcher. The reply's version is compared with the installed versionName by newer. explicit
 * only decides whether toasts report a failure or an up-to-date app; a silent check shows nothing
 * unless an update exists.
 */
package com.github.kr328.clash

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.service.AyiSmartHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the plan server for the latest app version and offers the download when it is newer.
 */
object AyiUpdater {
    /**
     * SupervisorJob keeps one failed check from cancelling the scope for later checks; nothing
     * here ever cancels this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun check(explicit: Boolean, activity: MainActivity) {
        scope.launch { runUpdateCheck(explicit, activity) }
    }
}

// Compares dotted versions number by number, so 2.11.68 is newer than 2.9.100.
private fun newer(latest: String, current: String): Boolean {
    // A part that is not a number counts as 0, and missing parts count as 0 too, so "1.2" equals
    // "1.2.0" and the result is false.
    val latestParts = latest.split('.').map { it.toIntOrNull() ?: 0 }
    val currentParts = current.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(latestParts.size, currentParts.size)) {
        val diff = latestParts.getOrElse(i) { 0 } - currentParts.getOrElse(i) { 0 }
        if (diff != 0) return diff > 0
    }
    return false
}

suspend fun runUpdateCheck(explicit: Boolean, activity: MainActivity) {
    // A null versionName becomes "", which newer reads as version 0.
    val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
    // runCatching turns a network error, a non-2xx status or unparsable JSON into null, which the
    // next step handles.
    val update = runCatching {
        withContext(Dispatchers.IO) {
            val response = AyiSmartHttp.request(
                "https://plan.service.example/api/app/update?platform=android&version=" + Uri.encode(current),
                "GET", mapOf("Accept" to "application/json"), null, 5_000, 8_000,
            )
            if (response.code !in 200..299) throw IllegalStateException("update check failed")
            JSONObject(response.bodyText)
        }
    }.getOrNull()
    if (update == null) {
        if (explicit) Toast.makeText(activity, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show()
        return
    }
    val latest = update.optString("version")
    if (!newer(latest, current)) {
        if (explicit) Toast.makeText(activity, "已是最新版本 $current", Toast.LENGTH_SHORT).show()
        return
    }
    val url = update.optString("url")
    AlertDialog.Builder(activity)
        .setTitle("发现新版本 $latest")
        .setMessage(update.optString("notes").ifBlank { "建议更新到最新版本。" })
        .setPositiveButton("立即更新") { _, _ ->
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
        .setNegativeButton("稍后", null)
        .show()
}
