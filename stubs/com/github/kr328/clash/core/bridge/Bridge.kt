/*
 * Stand-in for the native proxy core that the app loads over JNI. It reads the profile's YAML,
 * keeps its proxies, groups, selections and mode, measures a node's delay with a real TCP connect
 * to its server and port, and counts traffic as zero because no packets flow through it.
 */
package com.github.kr328.clash.core.bridge

import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.TunnelState
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyFactory
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.concurrent.Executors
import javax.crypto.KeyAgreement
import kotlinx.coroutines.CompletableDeferred
import org.yaml.snakeyaml.Yaml

object Bridge {
    private class Node(val name: String, val type: String, val server: String, val port: Int)
    private class Group(val name: String, val type: String, val members: List<String>, var now: String)

    private val nodes = LinkedHashMap<String, Node>()
    private val groups = LinkedHashMap<String, Group>()
    private val delays = HashMap<String, Int>()
    private var mode = TunnelState.Mode.Rule
    private var sessionMode: TunnelState.Mode? = null
    private var session = 0L
    private var ageSecretKey: String? = null

    private val groupTypes = mapOf(
        "select" to "Selector", "url-test" to "URLTest", "fallback" to "Fallback",
        "load-balance" to "LoadBalance", "relay" to "Relay",
    )

    fun nativeSetAgeSecretKey(key: String?) {
        ageSecretKey = key
    }

    @Synchronized
    fun nativeLoad(completable: CompletableDeferred<Unit>, path: String) {
        try {
            val config = File(path, "config.yaml").reader().use { Yaml().load<Map<String, Any?>>(it) }
                ?: throw IllegalArgumentException("empty configuration")
            nodes.clear()
            groups.clear()
            delays.clear()
            nodes["DIRECT"] = Node("DIRECT", "Direct", "", 0)
            nodes["REJECT"] = Node("REJECT", "Reject", "", 0)
            (config["proxies"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().forEach {
                val name = it["name"].toString()
                nodes[name] = Node(name, it["type"].toString(), it["server"]?.toString().orEmpty(), (it["port"] as? Number)?.toInt() ?: 0)
            }
            (config["proxy-groups"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().forEach {
                val name = it["name"].toString()
                val members = (it["proxies"] as? List<*>).orEmpty().map(Any?::toString)
                groups[name] = Group(name, groupTypes[it["type"]] ?: it["type"].toString(), members, members.firstOrNull().orEmpty())
            }
            groups["GLOBAL"] = Group("GLOBAL", "Selector", (groups.keys + nodes.keys).toList(), "DIRECT")
            mode = TunnelState.Mode.values().firstOrNull { m -> m.name.equals(config["mode"]?.toString(), true) }
                ?: TunnelState.Mode.Rule
            session += 1
            completable.complete(Unit)
        } catch (e: Exception) {
            completable.completeExceptionally(e)
        }
    }

    // Checks that a profile directory holds a configuration the core can load, without loading it.
    fun nativeValidate(path: String) {
        val config = File(path, "config.yaml").reader().use { Yaml().load<Any?>(it) } as? Map<*, *>
        require(config != null && (config["proxies"] is List<*> || config["proxy-groups"] is List<*>)) {
            "配置文件无效"
        }
    }

    /**
     * Does nothing in this stub, whereas the real core closes every open connection.
     */
    fun nativeCloseAllConnections() = Unit

    @Synchronized
    fun nativeQueryTunnelState(): TunnelState = TunnelState(sessionMode ?: mode)

    @Synchronized
    fun nativeQueryOverrideMode(): TunnelState.Mode? = sessionMode

    @Synchronized
    fun nativePatchOverrideMode(mode: TunnelState.Mode?) {
        sessionMode = mode
    }

    @Synchronized
    fun nativeQueryGroupNames(excludeNotSelectable: Boolean): List<String> =
        groups.values.filter { !excludeNotSelectable || it.type == "Selector" }.map { it.name }

    @Synchronized
    fun nativeQueryGroup(name: String): ProxyGroup? {
        val group = groups[name] ?: return null
        val proxies = group.members.map { member ->
            val type = groups[member]?.type ?: nodes[member]?.type ?: "Unknown"
            Proxy(member, member, type, delays[member] ?: 0)
        }
        return ProxyGroup(group.type, proxies, group.now)
    }

    @Synchronized
    fun nativePatchSelector(group: String, name: String): Boolean {
        val target = groups[group] ?: return false
        if (target.type != "Selector" || name !in target.members) return false
        target.now = name
        return true
    }

    /**
     * Tests a group's members, or one node when given a node's name, by opening a TCP connection
     * to each server; a node that does not answer within five seconds counts as timed out.
     */
    fun nativeHealthCheck(name: String) {
        val targets = synchronized(this) {
            (groups[name]?.members ?: listOf(name)).mapNotNull { nodes[it] }.filter { it.server.isNotEmpty() }
        }
        val pool = Executors.newFixedThreadPool(8)
        val results = targets.map { node ->
            pool.submit<Int> {
                val start = System.nanoTime()
                runCatching {
                    Socket().use { it.connect(InetSocketAddress(node.server, node.port), 5_000) }
                    ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
                }.getOrDefault(65535)
            }
        }
        val measured = targets.zip(results.map { it.get() })
        pool.shutdown()
        synchronized(this) { measured.forEach { (node, delay) -> delays[node.name] = delay } }
    }

    // Upload in the high 32 bits and download in the low 32 bits; nothing flows here.
    fun nativeQueryTrafficTotal(): Long = 0L

    // Upload, download and a number that changes with every load.
    @Synchronized
    fun nativeQueryTrafficTotalBytes(): LongArray = longArrayOf(0L, 0L, session)

    // Derives the age recipient (X25519 public key) of an age secret key; null when it is not one.
    fun nativeToPublicKeys(secret: String): String? = runCatching {
        val scalar = Bech32.decode("age-secret-key-", secret.trim().lowercase())
        val factory = KeyFactory.getInstance("X25519")
        val private = factory.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, scalar))
        val base = factory.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)))
        val public = KeyAgreement.getInstance("X25519").run {
            init(private)
            doPhase(base, true)
            generateSecret()
        }
        "[\"" + Bech32.encode("age", public) + "\"]"
    }.getOrNull()

    private object Bech32 {
        private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

        private fun polymod(values: List<Int>): Int {
            var check = 1
            val generator = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
            for (value in values) {
                val top = check ushr 25
                check = (check and 0x1ffffff shl 5) xor value
                for (i in 0 until 5) if ((top ushr i) and 1 == 1) check = check xor generator[i]
            }
            return check
        }

        private fun expand(hrp: String) = hrp.map { it.code ushr 5 } + 0 + hrp.map { it.code and 31 }

        private fun regroup(data: List<Int>, from: Int, to: Int, pad: Boolean): List<Int> {
            var acc = 0
            var bits = 0
            val out = ArrayList<Int>()
            for (value in data) {
                acc = (acc shl from) or value
                bits += from
                while (bits >= to) {
                    bits -= to
                    out += (acc ushr bits) and ((1 shl to) - 1)
                }
            }
            if (pad && bits > 0) out += (acc shl (to - bits)) and ((1 shl to) - 1)
            return out
        }

        fun encode(hrp: String, bytes: ByteArray): String {
            val data = regroup(bytes.map { it.toInt() and 0xff }, 8, 5, true)
            val check = polymod(expand(hrp) + data + List(6) { 0 }) xor 1
            val checksum = List(6) { (check ushr (5 * (5 - it))) and 31 }
            return hrp + "1" + (data + checksum).joinToString("") { CHARSET[it].toString() }
        }

        fun decode(prefix: String, text: String): ByteArray {
            require(text.startsWith(prefix + "1"))
            val data = text.substring(prefix.length + 1).map { CHARSET.indexOf(it).also { i -> require(i >= 0) } }
            require(data.size > 6 && polymod(expand(prefix) + data) == 1)
            return regroup(data.dropLast(6), 5, 8, false).map { it.toByte() }.toByteArray()
        }
    }
}
