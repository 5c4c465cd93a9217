/*
 * Fetches the account's profile assignment from a remote endpoint with a bearer token, on the IO
 * dispatcher. Auth rejections and other non-2xx replies become exceptions; otherwise the JSON user
 * object is mapped into an Assignment.
 */
package com.github.kr328.clash.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal object ManagedAccountApi {
    class Rejected(message: String) : IllegalStateException(message)
    data class Assignment(val status: String, val revision: String, val url: String, val expiresAt: String)

    suspend fun fetch(token: String): Assignment = withContext(Dispatchers.IO) {
        val response = AyiSmartHttp.request(
            "https://plan.example/api/app/me",
            "GET",
            mapOf(
                "Authorization" to "Bearer $token",
                "Accept" to "application/json",
                "Cache-Control" to "no-cache",
            ),
            connectTimeoutMillis = 6_000,
            readTimeoutMillis = 12_000,
        )
        when (response.code) {
            // Checked before the range branch, so 401 or 403 surface as Rejected, which callers
            // can tell apart from other IllegalStateException failures.
            401, 403 -> throw Rejected("账户已停用或删除，请联系 Kim")
            !in 200..299 -> throw IllegalStateException("服务暂时不可达（${response.code}）")
        }

        /**
         * A missing user object throws; missing fields fall back to empty strings, and status to
         * pending.
         */
        val user = JSONObject(response.bodyText).getJSONObject("user")
        Assignment(
            status = user.optString("status", "pending"),
            revision = user.optString("revision"),
            url = user.optString("profileUrl"),
            expiresAt = user.optString("expiresAt"),
        )
    }

}
