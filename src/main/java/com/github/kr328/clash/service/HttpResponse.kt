/*
 * AyiSmartHttp's response: status code, headers keyed in lower case, and the body bytes.
 */
package com.github.kr328.clash.service

class HttpResponse(
    val code: Int,
    val headers: Map<String, String>,
    val payload: ByteArray,
) {
    val bodyText: String
        get() = String(payload, Charsets.UTF_8)

    fun header(name: String): String = headers[name.lowercase()].orEmpty()
}
