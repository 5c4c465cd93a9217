/*
 * Sends HTTP requests and wraps each outcome as an HttpResponse built from the status code, a map
 * of lowercased response headers and the body with any gzip decoding undone. request runs a
 * redirect loop. For HTTPS calls to one fixed host on the default port, it tries several routes in
 * turn: a remembered IP, ordinary DNS, then the fixed IPs. Each route goes through executeStandard
 * (HttpURLConnection) or executeSniDirectIp (a TLS socket that writes HTTP/1.1 by hand and parses
 * the reply with readAsciiLine and readChunkedBody). The shared preferredIp remembers the last
 * route that worked, so the next call starts there.
 */
package com.github.kr328.clash.service

import android.os.Build
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.max
import kotlin.math.min

object AyiSmartHttp {
    @Volatile
    var preferredIp: String? = null

    // IPs connected to directly, with the original hostname kept for TLS, when the normal route fails.
    val FALLBACK_IPS = listOf(
        "104.18.32.7",
        "172.64.155.209",
        "104.17.147.22",
        "203.0.113.10",
    )

    fun request(
        url: String,
        method: String,
        headers: Map<String, String>,
        body: ByteArray? = null,
        connectTimeoutMillis: Int,
        readTimeoutMillis: Int,
        followRedirects: Boolean = true,
    ): HttpResponse {
        // -Dayi.endpoint=http://host:port points the plan's hosts at another server.
        var currentUrl = System.getProperty("ayi.endpoint")?.let {
            url.replace(Regex("^https://(plan\\.service\\.example|plan\\.example|plan\\.provider\\.example)"), it.trimEnd('/'))
        } ?: url
        // The method is uppercased so that the later POST comparison used for redirect rewriting
        // matches however the caller spelled it.
        var currentMethod = method.uppercase(Locale.US)
        var currentBody = body
        var redirectCount = 0

        while (true) {
            val target = URL(currentUrl)
            // Only this host over HTTPS on port 443 or an unspecified port gets route fallback;
            // every other URL goes through one plain executeStandard call.
            val directIpAllowed = target.protocol.equals("https", true) &&
                target.host.equals("api.service.example", true) &&
                (target.port == -1 || target.port == 443)
            val response = if (directIpAllowed) run {
                var lastError: Exception? = null

                val preferred = preferredIp
                // The null entry means ordinary DNS. With no preferred IP this gives five routes.
                // A preferred IP from the fallback list also gives five, because that IP is left
                // out of the later part. A preferred IP not in the list gives six.
                val routes = buildList<String?> {
                    preferred?.takeIf { it.isNotBlank() }?.let(::add)
                    add(null) // normal DNS route
                    FALLBACK_IPS.forEach { ip -> if (ip != preferred) add(ip) }
                }

                for ((index, ip) in routes.withIndex()) {
                    // The first route gets a shorter connect timeout when others follow; the rest are
                    // clamped between 4.5 and 6.5 seconds.
                    val attemptTimeout = when {
                        // For example, with connectTimeoutMillis = 10000 the first try gets 3800
                        // and the others get 6500. With 2000, the first gets 2000 and the others
                        // get 4500.
                        index == 0 && routes.size > 1 -> min(connectTimeoutMillis, 3_800)
                        else -> min(max(connectTimeoutMillis, 4_500), 6_500)
                    }

                    try {
                        val attempt = if (ip == null) {
                            executeStandard(
                                target = target,
                                method = currentMethod,
                                headers = headers,
                                body = currentBody,
                                connectTimeoutMillis = attemptTimeout,
                                readTimeoutMillis = readTimeoutMillis,
                            )
                        } else {
                            executeSniDirectIp(
                                target = target,
                                ip = ip,
                                method = currentMethod,
                                headers = headers,
                                body = currentBody,
                                connectTimeoutMillis = attemptTimeout,
                                readTimeoutMillis = readTimeoutMillis,
                            )
                        }

                        // Edge 52x statuses: try the next route while one is left.
                        if (attempt.code in 520..530 && index < routes.lastIndex) {
                            // On the last route a 52x status is not skipped; it is returned like
                            // any other response.
                            lastError = IOException("Edge HTTP ${attempt.code}")
                            continue
                        }

                        // A success over ordinary DNS stores null here, so the next call no longer
                        // puts any IP ahead of DNS.
                        preferredIp = ip
                        return@run attempt
                    } catch (e: Exception) {
                        lastError = e
                        // Only the IP that just failed is forgotten. A preference set meanwhile by
                        // another thread for a different IP is left alone.
                        if (ip != null && preferredIp == ip) preferredIp = null
                    }
                }

                throw lastError ?: IOException("Network unreachable")
            } else {
                executeStandard(target, currentMethod, headers, currentBody, connectTimeoutMillis, readTimeoutMillis)
            }

            // Statuses other than 301, 302, 303, 307 and 308 end the loop, as does any status when
            // redirects are disabled. A redirect without a non-blank Location header is also
            // returned as-is.
            if (!followRedirects || response.code !in listOf(301, 302, 303, 307, 308)) {
                return response
            }

            val location = response.header("location").takeIf { it.isNotBlank() }
                ?: return response

            // The Location value is resolved against the current URL, so relative paths work. The
            // next pass checks the resolved host again to decide whether route fallback applies.
            currentUrl = URL(target, location).toString()

            // The counter is raised before the check, so three redirects are followed and the
            // fourth redirect response throws.
            if (++redirectCount >= 4) {
                throw IOException("Too many redirects")
            }

            val converts303 = response.code == 303
            // 303 always turns into a bodiless GET, while 301 and 302 do so only for POST. 307 and
            // 308 resend the same method and body.
            val converts301Or302 = response.code in listOf(301, 302) && currentMethod == "POST"

            if (converts303 || converts301Or302) {
                currentMethod = "GET"
                currentBody = null
            }
        }
    }

    fun executeStandard(
        target: URL,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?,
        connectTimeoutMillis: Int,
        readTimeoutMillis: Int,
    ): HttpResponse {
        // The connection is opened without a proxy and with redirects disabled, so request alone
        // decides how to redirect. Accept-Encoding is set before the caller's headers, so a caller
        // value replaces it.
        val connection = (target.openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
            instanceFollowRedirects = false
            requestMethod = method
            connectTimeout = connectTimeoutMillis
            readTimeout = readTimeoutMillis
            useCaches = false
            setRequestProperty("Accept-Encoding", "gzip")
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
        }

        try {
            if (body != null) {
                connection.doOutput = true
                // Setting doOutput and writing the body before asking for responseCode is
                // required, because reading the code sends the request.
                connection.outputStream.use { output -> output.write(body) }
            }

            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null. In that case the payload is
            // an empty array.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val encoding = connection.contentEncoding.orEmpty()
            val payload = stream?.let { input ->
                val content = if (encoding.equals("gzip", true)) GZIPInputStream(input) else input
                content.use { it.readBytes() }
            } ?: ByteArray(0)

            val responseHeaders = HashMap<String, String>()
            connection.headerFields.forEach { (key, values) ->
                if (key != null && values != null && values.isNotEmpty()) {
                    // Entries with a null key, which HttpURLConnection uses for the status line,
                    // are skipped. When a header repeats, only its last value is kept.
                    responseHeaders[key.lowercase(Locale.US)] = values.last()
                }
            }
            return HttpResponse(code, responseHeaders, payload)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Connects to the given IP while keeping the original HTTPS hostname in the Host header,
     * TLS SNI, and certificate verification.
     */
    fun executeSniDirectIp(
        target: URL,
        ip: String,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?,
        connectTimeoutMillis: Int,
        readTimeoutMillis: Int,
    ): HttpResponse {
        val serverHost = target.host
        // A URL without an explicit port reports -1, so 443 is used instead.
        val serverPort = target.port.takeIf { it > 0 } ?: 443
        // The request target is the path plus the query; an empty path becomes "/".
        val requestTarget = buildString {
            append(target.path.takeIf { !it.isNullOrEmpty() } ?: "/")
            if (!target.query.isNullOrEmpty()) append('?').append(target.query)
        }

        // The TCP connection goes to the given IP, while serverHost is kept for TLS and for the
        // Host header.
        val rawSocket = Socket(Proxy.NO_PROXY)
        try {
            rawSocket.connect(InetSocketAddress(ip, serverPort), connectTimeoutMillis)
            rawSocket.soTimeout = readTimeoutMillis
            rawSocket.tcpNoDelay = true

            // autoClose is true, so closing the TLS socket also closes rawSocket. The outer close
            // then runs inside runCatching.
            val socket = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
                rawSocket,
                serverHost,
                serverPort,
                true,
            ) as SSLSocket
            try {
                // Only TLS 1.2 and 1.3 are enabled when the platform supports them; otherwise the
                // defaults stay.
                val protocols = socket.supportedProtocols
                    .filter { it == "TLSv1.3" || it == "TLSv1.2" }
                if (protocols.isNotEmpty()) socket.enabledProtocols = protocols.toTypedArray()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val parameters = socket.sslParameters
                    parameters.serverNames = listOf(SNIHostName(serverHost))
                    socket.sslParameters = parameters
                } else runCatching {
                    socket::class.java.getMethod("setHostname", String::class.java)
                        .invoke(socket, serverHost)
                }

                socket.startHandshake()
                // An SSLSocket handshake checks the certificate chain but not the name, so the
                // hostname is checked here against the session. A mismatch fails this route.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(serverHost, socket.session)) {
                    throw SSLPeerUnverifiedException("Certificate hostname mismatch for $serverHost via $ip")
                }

                val request = StringBuilder(512).apply {
                    append(method).append(' ').append(requestTarget).append(" HTTP/1.1\r\n")
                    append("Host: ").append(serverHost).append("\r\n")
                    var hasAcceptEncoding = false
                    var hasUserAgent = false
                    // Host, Connection and Content-Length supplied by the caller are dropped,
                    // because this code writes those itself.
                    headers.forEach { (key, value) ->
                        if (key.equals("Host", true) || key.equals("Connection", true) ||
                            key.equals("Content-Length", true)
                        ) return@forEach
                        if (key.equals("Accept-Encoding", true)) hasAcceptEncoding = true
                        if (key.equals("User-Agent", true)) hasUserAgent = true
                        append(key).append(": ").append(value).append("\r\n")
                    }
                    if (!hasUserAgent) append("User-Agent: Ayi-AI-Android/2.11.68\r\n")
                    if (!hasAcceptEncoding) append("Accept-Encoding: gzip\r\n")
                    // Content-Length is sent only when a body exists, so an empty body gives
                    // "Content-Length: 0".
                    if (body != null) append("Content-Length: ").append(body.size).append("\r\n")
                    // Connection: close makes the server end the stream after one response, which
                    // the read-to-EOF fallback below relies on.
                    append("Connection: close\r\n\r\n")
                }.toString().toByteArray(Charsets.UTF_8)

                socket.outputStream.apply {
                    write(request)
                    if (body != null && body.isNotEmpty()) write(body)
                    flush()
                }

                val input = socket.inputStream.buffered(16384)
                val statusLine = readAsciiLine(input)
                    ?: throw EOFException("Empty HTTP status line")
                // For example, "HTTP/1.1 503 Service Unavailable" splits into three parts, and the
                // second part gives 503.
                val code = statusLine.split(' ', limit = 3).getOrNull(1)?.toIntOrNull()
                    ?: throw IOException("Malformed status: $statusLine")

                val responseHeaders = HashMap<String, String>()
                // Header lines are read until a blank line or EOF. Lines without a colon after the
                // first character are skipped, and a repeated name keeps its last value.
                while (true) {
                    val line = readAsciiLine(input) ?: break
                    if (line.isEmpty()) break
                    val separator = line.indexOf(':')
                    if (separator > 0) {
                        responseHeaders[line.substring(0, separator).trim().lowercase(Locale.US)] =
                            line.substring(separator + 1).trim()
                    }
                }

                // Chunked encoding takes priority over Content-Length, so a response carrying both
                // is read as chunked.
                val rawPayload = if (responseHeaders["transfer-encoding"].orEmpty()
                        .contains("chunked", ignoreCase = true)
                ) {
                    readChunkedBody(input)
                } else {
                    val length = responseHeaders["content-length"]?.toIntOrNull()
                    if (length != null && length >= 0) {
                        val buffer = ByteArray(length)
                        var read = 0
                        while (read < length) {
                            val count = input.read(buffer, read, length - read)
                            if (count <= 0) break
                            read += count
                        }
                        // If the stream ends early, the bytes received so far are returned without
                        // an error.
                        if (read == length) buffer else buffer.copyOf(read)
                    } else {
                        // With no usable length the body runs to EOF, which the Connection: close
                        // request ensures.
                        input.readBytes()
                    }
                }

                val payload = if (responseHeaders["content-encoding"].orEmpty()
                        .equals("gzip", ignoreCase = true)
                ) {
                    // An empty body is not decoded, because GZIPInputStream throws on input with
                    // no header.
                    if (rawPayload.isEmpty()) rawPayload else
                        GZIPInputStream(ByteArrayInputStream(rawPayload)).use { it.readBytes() }
                } else rawPayload

                return HttpResponse(code, responseHeaders, payload)
            } finally {
                runCatching { socket.close() }
            }
        } finally {
            runCatching { rawSocket.close() }
        }
    }

    /**
     * Returns null only when EOF comes before any byte. A partial last line without a newline is
     * still returned. ISO-8859-1 maps each byte to one char, so no byte is lost or rejected.
     */
    fun readAsciiLine(input: BufferedInputStream): String? {
        val line = ByteArrayOutputStream(128)
        var sawAnyByte = false
        while (true) {
            val value = input.read()
            if (value == -1) return if (sawAnyByte) line.toByteArray().toString(Charsets.ISO_8859_1) else null
            sawAnyByte = true
            if (value == '\n'.code) {
                val bytes = line.toByteArray()
                // One trailing CR is removed, so both CRLF and bare LF endings work.
                val length = if (bytes.isNotEmpty() && bytes[bytes.lastIndex] == '\r'.code.toByte()) {
                    bytes.size - 1
                } else bytes.size
                return String(bytes, 0, length, Charsets.ISO_8859_1)
            }
            line.write(value)
        }
    }

    /**
     * Each size line is read as hex, with any text after ';' dropped. For example, "1a;x=y" gives
     * 26 bytes. A size line that cannot be parsed, or EOF, ends the loop and returns the data
     * gathered so far.
     */
    fun readChunkedBody(input: BufferedInputStream): ByteArray {
        val payload = ByteArrayOutputStream()
        while (true) {
            val sizeLine = readAsciiLine(input)?.trim() ?: break
            // Blank lines between chunks are skipped rather than treated as an error.
            if (sizeLine.isEmpty()) continue
            val size = sizeLine.substringBefore(';').trim().toIntOrNull(16) ?: break
            // A zero-size chunk ends the body. Trailer lines are then read and thrown away up to
            // the blank line, so no data is left half-read on the stream.
            if (size <= 0) {
                while (true) {
                    val trailer = readAsciiLine(input) ?: break
                    if (trailer.isEmpty()) break
                }
                break
            }
            val buffer = ByteArray(size)
            var loaded = 0
            while (loaded < size) {
                val count = input.read(buffer, loaded, size - loaded)
                if (count <= 0) break
                loaded += count
            }
            // A chunk cut short by EOF is added partially; the following line read then returns
            // null and the loop ends.
            payload.write(if (loaded == size) buffer else buffer.copyOf(loaded))
            readAsciiLine(input) // CRLF at the end of each chunk.
        }
        return payload.toByteArray()
    }
}
