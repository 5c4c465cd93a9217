/*
 * Fetches the inline profile over HTTP with a bearer token and stages it in filesDir. Any thrown
 * error becomes a failed Result. Non-2xx replies and short YAML still succeed, but write nothing.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.AyiSmartHttp
import org.json.JSONObject
import java.io.File

/** 拉取 /api/app/me?inline=1 返回的内联配置，长度足够时暂存到文件。 */
fun stageInlineProfile(activity: MainActivity, token: String): Result<Unit> = runCatching {
    val h = AyiSmartHttp.request(
        "https://plan.service.example/api/app/me?inline=1",
        method = "GET",
        headers = mapOf("Cache-Control" to "no-cache", "Authorization" to "Bearer $token", "Accept" to "application/json"),
        connectTimeoutMillis = 5500,
        readTimeoutMillis = 9500,
    )
    if (h.code in 200..299) {
        val y = JSONObject(h.bodyText).optString("inlineProfileYaml", "")
        // Skips the empty default and any text of 64 characters or fewer.
        if (y.length > 64) {
            val staged = File(activity.filesDir, "ayi_inline_staged.yaml")
            val tmp = File(activity.filesDir, "ayi_inline_staged.yaml.tmp")
            tmp.writeText(y, Charsets.UTF_8)
            // If the rename fails, the YAML is written straight to the staged file and the temp
            // file is deleted.
            if (!tmp.renameTo(staged)) {
                staged.writeText(y, Charsets.UTF_8)
                tmp.delete()
            }
        }
    }
}
