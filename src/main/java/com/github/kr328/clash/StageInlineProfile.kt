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
    val response = AyiSmartHttp.request(
        "https://plan.service.example/api/app/me?inline=1",
        method = "GET",
        headers = mapOf("Cache-Control" to "no-cache", "Authorization" to "Bearer $token", "Accept" to "application/json"),
        connectTimeoutMillis = 5500,
        readTimeoutMillis = 9500,
    )
    if (response.code in 200..299) {
        val yaml = JSONObject(response.bodyText).optString("inlineProfileYaml", "")
        // Skips the empty default and any text of 64 characters or fewer.
        if (yaml.length > 64) {
            val staged = File(activity.filesDir, "ayi_inline_staged.yaml")
            val tmp = File(activity.filesDir, "ayi_inline_staged.yaml.tmp")
            tmp.writeText(yaml, Charsets.UTF_8)
            // If the rename fails, the YAML is written straight to the staged file and the temp
            // file is deleted.
            if (!tmp.renameTo(staged)) {
                staged.writeText(yaml, Charsets.UTF_8)
                tmp.delete()
            }
        }
    }
}
