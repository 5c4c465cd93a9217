package com.github.kr328.clash.core.model

/**
 * One entry of a proxy group: a node or a nested group. delay is the last measured delay in
 * milliseconds, 0 while untested and 65535 or more when the test timed out.
 */
data class Proxy(
    val name: String,
    val title: String,
    val type: String,
    val delay: Int,
) {
    val isGroup: Boolean
        get() = type in listOf("Selector", "URLTest", "Fallback", "LoadBalance", "Relay")
}

data class ProxyGroup(
    val type: String,
    val proxies: List<Proxy>,
    val now: String,
)

enum class ProxySort {
    Default, Title, Delay,
}

data class TunnelState(val mode: Mode) {
    enum class Mode {
        Direct, Global, Rule,
    }
}

class ConfigurationOverride(var mode: TunnelState.Mode? = null)
