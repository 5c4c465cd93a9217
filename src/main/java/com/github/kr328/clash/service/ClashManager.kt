/*
 * Answers the screens' questions about the running core by calling the native bridge. Every call
 * passes through a guard on the service-running flag, so while the service is stopped a call
 * throws IllegalStateException instead of reaching the core. Group queries can be re-sorted on the
 * Kotlin side. A selector change that the core accepts is also written to the database against the
 * active profile.
 */
package com.github.kr328.clash.service

import android.content.Context
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.data.Database
import com.github.kr328.clash.service.data.Selection
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.util.Clash

/**
 * The running core as the screens see it; every call fails while the service is stopped.
 */
class ClashManager(private val context: Context) : IClashManager {
    /**
     * The flag is read once, before the block runs, so the service may still stop while the block
     * is in progress.
     */
    private fun <T> core(block: () -> T): T {
        if (!StatusProvider.serviceRunning) throw IllegalStateException("Clash service is not running")
        return block()
    }

    override fun queryTunnelState(): TunnelState = core { Bridge.nativeQueryTunnelState() }

    override fun queryTrafficTotal(): Long = core { Bridge.nativeQueryTrafficTotal() }

    override fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> =
        core { Bridge.nativeQueryGroupNames(excludeNotSelectable) }

    override fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup = core {
        // A group that the core does not return becomes an empty group named Unknown instead of
        // null, so callers never see null.
        val group = Bridge.nativeQueryGroup(name) ?: ProxyGroup("Unknown", emptyList(), "")
        when (proxySort) {
            ProxySort.Default -> group
            ProxySort.Title -> group.copy(proxies = group.proxies.sortedBy { it.title })
            // sortedBy is stable, so proxies with equal delay keep the order the core gave them.
            ProxySort.Delay -> group.copy(proxies = group.proxies.sortedBy { it.delay })
        }
    }

    /**
     * Only the mode is read from the core, and only the mode is carried into the returned
     * override.
     */
    override fun queryOverride(slot: Clash.OverrideSlot) =
        core { ConfigurationOverride(Bridge.nativeQueryOverrideMode()) }

    override fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) =
        core { Bridge.nativePatchOverrideMode(configuration.mode) }

    override fun patchSelector(group: String, name: String): Boolean = core {
        // The core's result is returned either way. The choice is saved only when the core
        // accepted it and a profile is active, with the active profile's uuid, the group as the
        // proxy key, and the chosen node.
        Bridge.nativePatchSelector(group, name).also { patched ->
            val active = ServiceStore(context).activeProfile
            if (patched && active != null) {
                Database.database.openSelectionProxyDao().setSelected(Selection(active, group, name))
            }
        }
    }

    override suspend fun healthCheck(group: String) = core { Bridge.nativeHealthCheck(group) }
}
