/*
 * Posts credentials to a login or register endpoint, saves the returned token and username, then
 * passes the server's user object and inline profile YAML to activate.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.stopClashService
import org.json.JSONObject

internal suspend fun AccountActivity.submit(register: Boolean, user: String, pass: String) {
    try {
        // Stop a running service before switching accounts; failures here are ignored
        if (Remote.broadcasts.clashRunning) {
            runCatching { stopClashService() }
        }
        val path = if (register) "/api/app/register?inline=1" else "/api/app/login?inline=1"
        val body = JSONObject()
            .put("username", user)
            .put("password", pass)
        val resp = api(path, "POST", body = body)
        val token = resp.getString("token")
        // This is written before user is shadowed below, so the stored username is the one typed
        // in.
        getPreferences().edit()
            .putString("token", token)
            .putString("username", user)
            .apply()
        // An absent inlineProfileYaml field becomes an empty string.
        val inlineYaml = resp.optString("inlineProfileYaml", "")
        val user = resp.getJSONObject("user")
        activate(user, inlineYaml)
    } catch (e: Exception) {
        // A missing token or user field in the response also lands here.
        showBusy(false, e.message ?: "操作失败，请稍后重试", true)
    }
}
