/*
 * AyiSmartHttp's response: status code, headers keyed in lower case, and the body bytes.
 */
package androidx.room

class RoomOpenHelper(
    val code: Int,
    val headers: Map<String, String>,
    val payload: ByteArray,
) {
    // The status code, under the name the redirect and edge-retry checks read.
    val version: Int
        get() = code

    val bodyText: String
        get() = String(payload, Charsets.UTF_8)

    fun header(name: String): String = headers[name.lowercase()].orEmpty()
}
