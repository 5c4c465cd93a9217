/*
 * Keeps running upload and download byte totals for each account key and posts them to a remote
 * endpoint. sample reads the native traffic counters and feeds them to a cached UsageAccumulator
 * for the key. It then saves the totals as JSON in the "ayi_admin_usage" preferences. report reads
 * that JSON and sends it with a per-installation id. Both methods derive the key through owner, so
 * without one they do nothing. One mutex guards both maps and the preference writes.
 */
package com.github.kr328.clash.service

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.service.store.ServiceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

internal object ManagedTelemetry {
    private val lock = Mutex()
    /**
     * Accumulators held only in memory, keyed by owner hash. sample removes an entry when its
     * conditions fail, so the next run reseeds it from the saved totals.
     */
    private val meters = mutableMapOf<String, UsageAccumulator>()
    /**
     * elapsedRealtime of the last payload built for each key. It lives only in memory, so the
     * throttle starts over with the process.
     */
    private val lastSent = mutableMapOf<String, Long>()

    // Hashes the token's user claim with its account (or the applied profile URL) into a storage key; null if unavailable.
    private fun owner(context: Context, token: String): String? = runCatching {
        // Only the text before the first dot is decoded, as URL-safe Base64 JSON. Any parse or
        // decode error becomes null through runCatching.
        val claims = JSONObject(String(Base64.decode(token.substringBefore('.'), Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
        val store = ServiceStore(context)
        val aid = claims.optString("aid")
        // A literal "null" value counts as missing. The applied profile URL is used instead only
        // when the stored account token is this same token.
        val bound = (if (aid.isBlank() || aid == "null") null else aid)
            ?: store.ayiAppliedProfileUrl.takeIf { it.isNotBlank() && store.ayiAccountToken == token }
            ?: return@runCatching null
        claims.optString("u").takeIf { it.isNotBlank() }
            ?.let { user -> MessageDigest.getInstance("SHA-256").digest("$user:$bound".toByteArray(Charsets.UTF_8)).joinToString("") { b -> "%02x".format(b) } }
    }.getOrNull()

    suspend fun report(context: Context, token: String): Unit = withContext(Dispatchers.IO) {
        val key = owner(context, token) ?: return@withContext
        val payload = lock.withLock {
            val now = SystemClock.elapsedRealtime()
            // Send at most once a minute per key.
            if (lastSent.containsKey(key) && now - lastSent.getValue(key) < 60_000L) return@withContext
            val preferences = context.getSharedPreferences("ayi_admin_usage", Context.MODE_PRIVATE)
            val installation = preferences.getString("installation", null) ?: UUID.randomUUID().toString()
                .also { value -> check(preferences.edit().putString("installation", value).commit()) }
            val snapshot = JSONObject(preferences.getString(key, "{}").orEmpty())
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            val body = JSONObject()
                .put("deviceId", installation)
                .put("platform", "android")
                .put("appVersion", version)
            // Byte counts are sent only after sample has saved a snapshot with measured set.
            // Before that, the body carries only device, platform and version.
            if (snapshot.optBoolean("measured")) {
                body.put("uploadBytes", snapshot.getLong("upload"))
                    .put("downloadBytes", snapshot.getLong("download"))
            }
            // The time is stored before the request, so a failed send still blocks another attempt
            // for that key for a minute.
            lastSent[key] = now
            body.toString().toByteArray()
        }
        // Any exception from the request is discarded, so report never fails on network errors.
        runCatching {
            AyiSmartHttp.request(
                "https://plan.provider.example/api/app/telemetry", "POST",
                mapOf(
                    "Authorization" to "Bearer $token",
                    "Content-Type" to "application/json",
                ), payload, 4_500, 5_000, false
            )
        }
    }

    suspend fun sample(context: Context): Unit = withContext(Dispatchers.IO) {
        lock.withLock {
            val store = ServiceStore(context)
            val token = store.ayiAccountToken
            val key = owner(context, token) ?: return@withLock
            // Metering runs only for an account that is not revoked, has no pending sync, and has
            // the managed profile loaded. Otherwise the cached meter is dropped but the saved
            // totals stay.
            if (store.ayiAccountRevoked || store.ayiSyncPending || store.ayiLoadedProfileUuid.isBlank() ||
                store.ayiLoadedProfileUuid != store.ayiManagedProfileUuid
            ) {
                meters.remove(key)
                return@withLock
            }
            val traffic = Bridge.nativeQueryTrafficTotalBytes()
            // Three values are needed, and the first two must be non-negative. Re-reading the
            // token skips the sample if the account changed while the key was being computed.
            if (traffic.size != 3 || traffic[0] < 0 || traffic[1] < 0 || store.ayiAccountToken != token) {
                return@withLock
            }
            val preferences = context.getSharedPreferences("ayi_admin_usage", Context.MODE_PRIVATE)
            val snapshot = JSONObject(preferences.getString(key, "{}").orEmpty())
            // The first sample for a key after startup or a reset starts from the saved totals, so
            // counts carry over across restarts.
            val meter = meters.getOrPut(key) {
                UsageAccumulator().also {
                    it.upload = snapshot.optLong("upload")
                    it.download = snapshot.optLong("download")
                }
            }
            meter.sample(traffic[0], traffic[1], traffic[2])
            // Replaces the whole snapshot and sets measured, which lets report include the byte
            // fields.
            check(preferences.edit().putString(key, JSONObject().put("upload", meter.upload).put("download", meter.download).put("measured", true).toString()).commit())
        }
    }
}
