/*
 * Stand-in for the plan account backend: a small JDK HTTP server on this machine that keeps
 * accounts, their plan status, expiry, profile revision and profile in memory and serves the
 * paths the app calls (login, register, me, profile digest, telemetry, the assigned profile and
 * the update check). The app reaches it through -Dayi.endpoint=http://localhost:<port>.
 * It answers unpaid: a new account is pending with no paid time, and no path of the server makes
 * it active; only test code marks a plan paid.
 */
package planserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PlanServer(port: Int = 0) {
    class Account(val username: String, val password: String) {
        val id = UUID.randomUUID().toString()
        var status = "pending"
        var expiresAt = System.currentTimeMillis()
        var revision = 1
        var profile: String? = null
        val telemetry = ArrayList<JSONObject>()
    }

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()
    var latestVersion = "2.11.68"

    val port: Int get() = server.address.port
    val endpoint: String get() = "http://localhost:$port"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    // The profile an account gets until one is set: nodes at this server (reachable) and at
    // port 1 (refused), a notice entry, and one selector group.
    fun defaultProfile(account: Account): String = """
        |mode: rule
        |proxies:
        |  - {name: "🇺🇸 美国 01", type: ss, server: localhost, port: $port, cipher: aes-128-gcm, password: p}
        |  - {name: "🇯🇵 日本 01", type: ss, server: localhost, port: $port, cipher: aes-128-gcm, password: p}
        |  - {name: "🇸🇬 新加坡 01", type: ss, server: localhost, port: 1, cipher: aes-128-gcm, password: p}
        |  - {name: "🇭🇰 香港 01", type: ss, server: localhost, port: $port, cipher: aes-128-gcm, password: p}
        |  - {name: "订阅到期：${format(account.expiresAt).take(10)}", type: ss, server: localhost, port: 1, cipher: aes-128-gcm, password: p}
        |proxy-groups:
        |  - {name: "🚀 节点选择", type: select, proxies: ["🇺🇸 美国 01", "🇯🇵 日本 01", "🇸🇬 新加坡 01", "🇭🇰 香港 01", "订阅到期：${format(account.expiresAt).take(10)}"]}
        |rules:
        |  - MATCH,🚀 节点选择
        |""".trimMargin()

    fun profileOf(account: Account) = account.profile ?: defaultProfile(account)

    private fun format(time: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(time))

    private fun user(account: Account) = JSONObject()
        .put("username", account.username)
        .put("status", if (account.status == "active" && account.expiresAt < System.currentTimeMillis()) "expired" else account.status)
        .put("expiresAt", format(account.expiresAt))
        .put("revision", account.revision.toString())
        .put("profileUrl", "https://plan.service.example/api/app/profile?account=${account.id}&revision=${account.revision}")

    private fun token(account: Account): String {
        val claims = JSONObject().put("u", account.username).put("aid", account.id).toString()
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + "." + UUID.randomUUID()
        tokens[token] = account
        return token
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val caller = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val inline = query["inline"] == "1"
        when {
            path == "/api/app/register" && exchange.requestMethod == "POST" -> {
                val form = JSONObject(body)
                val name = form.optString("username")
                if (name.isBlank() || form.optString("password").isBlank()) return reply(exchange, 400, JSONObject().put("error", "请输入账号和密码"))
                val account = Account(name, form.optString("password"))
                if (accounts.putIfAbsent(name, account) != null) return reply(exchange, 409, JSONObject().put("error", "账号已存在"))
                signedIn(exchange, account, inline)
            }
            path == "/api/app/login" && exchange.requestMethod == "POST" -> {
                val form = JSONObject(body)
                val account = accounts[form.optString("username")]
                if (account == null || account.password != form.optString("password")) {
                    return reply(exchange, 401, JSONObject().put("error", "账号或密码错误"))
                }
                signedIn(exchange, account, inline)
            }
            path == "/api/app/update" -> reply(exchange, 200, JSONObject().put("version", latestVersion)
                .put("url", "$endpoint/download/$latestVersion.apk").put("notes", "修复已知问题"))
            path == "/api/app/profile" -> {
                val account = accounts.values.firstOrNull { it.id == query["account"] }
                    ?: return reply(exchange, 404, JSONObject().put("error", "not found"))
                send(exchange, 200, "text/yaml", profileOf(account).toByteArray())
            }
            caller == null -> reply(exchange, 401, JSONObject().put("error", "登录已失效"))
            path == "/api/app/me" -> reply(exchange, 200, me(caller, inline))
            path == "/api/app/profile-digest" -> {
                val digest = MessageDigest.getInstance("SHA-256").digest(profileOf(caller).toByteArray())
                reply(exchange, 200, JSONObject().put("revision", caller.revision.toString())
                    .put("digest", digest.joinToString("") { "%02x".format(it) }))
            }
            path == "/api/app/telemetry" && exchange.requestMethod == "POST" -> {
                synchronized(caller.telemetry) { caller.telemetry += JSONObject(body) }
                reply(exchange, 200, JSONObject().put("ok", true))
            }
            else -> reply(exchange, 404, JSONObject().put("error", "not found"))
        }
    }

    // The account as /me returns it, with its profile inline when asked for.
    private fun me(account: Account, inline: Boolean) = JSONObject().put("user", user(account)).apply {
        if (inline) put("inlineProfileYaml", profileOf(account))
    }

    private fun signedIn(exchange: HttpExchange, account: Account, inline: Boolean) =
        reply(exchange, 200, me(account, inline).put("token", token(account)))

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) =
        send(exchange, code, "application/json", json.toString().toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = PlanServer(args.firstOrNull()?.toInt() ?: 8765).start()
    println("Plan server at ${server.endpoint}")
}
