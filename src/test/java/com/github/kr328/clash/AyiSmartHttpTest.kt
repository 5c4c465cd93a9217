/*
 * Checks AyiSmartHttp against a local JDK HttpServer on a free port. /moved answers 302 to
 * /target, /target echoes the request method, and any other path answers 500 with a body.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.AyiSmartHttp
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test

class AyiSmartHttpTest {
    @Test
    fun redirectsTurnPostIntoGetAndErrorsKeepTheirStatusAndBody() {
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            val reply = when (exchange.requestURI.path) {
                "/moved" -> { exchange.responseHeaders.add("Location", "/target"); 302 to "" }
                "/target" -> 200 to exchange.requestMethod
                else -> 500 to "broken"
            }
            // A length of -1 tells HttpServer there is no body. Otherwise the byte length is sent,
            // which equals the string length for these ASCII replies.
            exchange.sendResponseHeaders(reply.first, if (reply.second.isEmpty()) -1 else reply.second.length.toLong())
            if (reply.second.isNotEmpty()) exchange.responseBody.write(reply.second.toByteArray())
            exchange.close()
        }
        server.start()
        try {
            val base = "http://localhost:${server.address.port}"
            val moved = AyiSmartHttp.request("$base/moved", "post", emptyMap(), "x".toByteArray(), 2_000, 2_000)
            // A POST, passed as lower-case post, that follows the 302 reaches /target as GET, as
            // the echoed method shows.
            assertEquals(200 to "GET", moved.code to moved.bodyText)
            val kept = AyiSmartHttp.request("$base/moved", "GET", emptyMap(), null, 2_000, 2_000, followRedirects = false)
            // With followRedirects off, the 302 comes back as is. Location is found despite the
            // case, because header lowercases the name it looks up.
            assertEquals(302 to "/target", kept.code to kept.header("Location"))
            val failed = AyiSmartHttp.request("$base/other", "GET", emptyMap(), null, 2_000, 2_000)
            // An error status is returned rather than thrown, with its body intact.
            assertEquals(500 to "broken", failed.code to failed.bodyText)
        } finally {
            server.stop(0)
        }
    }
}
