/*
 * The plan account API the main screen calls: the signed-in account, the digest of the assigned
 * profile, and staging the inline profile.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.AyiSmartHttp
import org.json.JSONObject

object AyiApi {
    /**
     * The account's user object, or null when the server rejects the token with HTTP 401 or 403,
     * so a caller can tell a rejected account from the IllegalStateException raised for other
     * failed statuses.
     */
    fun account(token: String): JSONObject? {
        val response = AyiSmartHttp.request(
            "https://plan.service.example/api/app/me",
            "GET",
            mapOf(
                "Cache-Control" to "no-cache",
                "Authorization" to "Bearer $token",
                "Accept" to "application/json"
            ),
            connectTimeoutMillis = 5000,
            readTimeoutMillis = 6500
        )

        val code = response.code

        // This check comes before the 2xx check, so 401 and 403 get their own result, while any
        // other non-2xx status, such as 500, gets IllegalStateException.
        if (code == 401 || code == 403)
            return null

        if (code !in 200 until 300)
            throw IllegalStateException("account sync failed")

        // A body without a "user" object makes getJSONObject throw JSONException.
        return JSONObject(response.bodyText).getJSONObject("user")
    }

    fun profileDigest(token: String, revision: String): String {
        val response = AyiSmartHttp.request(
            "https://plan.service.example/api/app/profile-digest",
            "GET",
            mapOf(
                "Cache-Control" to "no-cache",
                "Authorization" to "Bearer $token",
                "Accept" to "application/json"
            ),
            connectTimeoutMillis = 4500,
            readTimeoutMillis = 5000
        )

        // Stays null for a non-2xx status, a revision mismatch, or a digest that is not
        // exactly 64 lowercase hex characters; optString gives "" for a missing key, which
        // fails the regex.
        var digest: String? = null

        if (response.code in 200 until 300) {
            val body = JSONObject(response.bodyText)
            val candidate = body.optString("digest")

            // Only accept a SHA-256 hex digest that belongs to the expected revision.
            if (body.optString("revision") == revision &&
                Regex("[0-9a-f]{64}").matches(candidate)
            ) {
                digest = candidate
            }
        }

        return digest ?: throw IllegalStateException("profile digest unavailable")
    }

    fun stageInlineProfile(activity: MainActivity, token: String): Unit =
        com.github.kr328.clash.stageInlineProfile(activity, token).getOrThrow()
}
