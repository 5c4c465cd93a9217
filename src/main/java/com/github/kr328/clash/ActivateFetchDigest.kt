/*
 * Calls the account backend with JSON and stores a profile digest in preferences. api builds the
 * headers and sends the request to endpoint plus path through AyiSmartHttp. It turns non-2xx
 * replies and transport errors into IllegalStateException. A 401 or 403 on /api/app/me becomes
 * AccountRejectedException instead. activateFetchDigest fetches the digest through api and records
 * the result.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.AyiSmartHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal suspend fun AccountActivity.api(
    path: String,
    method: String = "GET",
    token: String? = null,
    body: JSONObject? = null
): JSONObject = withContext(Dispatchers.IO) {
    val headers = linkedMapOf(
        "Accept" to "application/json",
        "Content-Type" to "application/json; charset=utf-8",
        "Cache-Control" to "no-cache"
    )
    // A null or blank token sends no Authorization header, so unauthenticated calls can share this
    // helper.
    if (!token.isNullOrBlank()) {
        headers["Authorization"] = "Bearer $token"
    }
    val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
    // The digest check uses shorter timeouts than the other calls.
    val isDigest = path.startsWith("/api/app/profile-digest")
    try {
        val response = AyiSmartHttp.request(
            endpoint + path,
            method,
            headers,
            bytes,
            if (isDigest) 4_500 else 6_000,
            if (isDigest) 5_000 else 12_000
        )
        val bodyText = response.bodyText
        // An empty body becomes an empty object, so the error lookups below still work.
        val json = if (bodyText.isBlank()) JSONObject() else JSONObject(bodyText)
        val code = response.code
        // Only /api/app/me paths map 401 or 403 to a rejection. Other paths fall through to the
        // generic status check.
        if ((code == 401 || code == 403) && path.startsWith("/api/app/me")) {
            throw AccountActivity.AccountRejectedException(json.optString("error"))
        }
        if (code !in 200..299) {
            throw IllegalStateException(
                json.optString("error", "\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff08$code\uff09")
            )
        }
        json
    } catch (e: AccountActivity.AccountRejectedException) {
        throw e
    } catch (e: IllegalStateException) {
        throw e
    } catch (e: Exception) {
        throw IllegalStateException("\u5f53\u524d\u79fb\u52a8/\u5bbd\u5e26\u7f51\u7edc\u6ce2\u52a8\uff0c\u8bf7\u5173\u95ed\u5176\u4ed6VPN\u6216\u5207Wi-Fi\u91cd\u8bd5")
    }
}

internal suspend fun AccountActivity.activateFetchDigest(token: String, revision: String) {
    val digest = runCatching {
        // The 8 000 limit covers the whole call. A timeout, a failure or a revision that differs
        // from the caller's yields null.
        withTimeout(8_000) {
            api(
                path = "/api/app/profile-digest",
                method = "GET",
                token = token
            )
        }.let { if (it.optString("revision") == revision) it.optString("digest") else null }
    }.getOrNull()
    // The check time is stored even when the fetch failed. A null or blank digest removes the
    // saved one, so no stale value is left.
    getPreferences().edit()
        .putLong("profile_digest_check_at", System.currentTimeMillis())
        .let { if (digest.isNullOrBlank()) it.remove("profile_digest") else it.putString("profile_digest", digest) }
        .apply()
}
