/*
 * The interfaces the screens code against. ClashManager and ProfileManager implement them, and the
 * screens reach them through withClash and withProfile. Every core call is synchronous except
 * healthCheck, and every profile call suspends.
 */
package com.github.kr328.clash.service.remote

import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.util.Clash
import java.util.UUID

/**
 * What the screens ask of the running proxy core.
 */
interface IClashManager {
    fun queryTunnelState(): TunnelState
    fun queryTrafficTotal(): Long
    fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>
    fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup
    fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride)
    /**
     * Returns whether the core accepted the node for the group. Only an accepted choice is saved.
     */
    fun patchSelector(group: String, name: String): Boolean
    suspend fun healthCheck(group: String)
}

/**
 * What the screens ask of the profile store.
 */
interface IProfileManager {
    suspend fun queryAll(): List<Profile>
    suspend fun queryActive(): Profile?
    suspend fun patch(uuid: UUID, name: String, source: String, interval: Long)
    suspend fun delete(uuid: UUID)
    /**
     * Builds a ManagedProfileSync for each call, so no sync state lives in the manager itself.
     */
    suspend fun syncManaged(token: String, revision: String, profileUrl: String, force: Boolean): String
    suspend fun reportManagedTelemetry(token: String)
}
