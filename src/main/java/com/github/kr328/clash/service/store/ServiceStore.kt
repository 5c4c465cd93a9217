/*
 * Keeps the service's persistent settings as typed properties, each bound by a delegate to one
 * preference key with a default value. Reading a property reads that key, and assigning one writes
 * it. The service processes open the "service" preferences directly, and any other process goes
 * through MultiProcessPreference with the settings provider authority. The ayi fields record
 * account and profile-sync state, and the overridden ones fulfil ManagedAssignmentState.
 */
package com.github.kr328.clash.service.store

import android.content.Context
import android.content.SharedPreferences

import com.github.kr328.clash.common.constants.Authorities
import com.github.kr328.clash.common.store.Store
import com.github.kr328.clash.common.store.asStoreProvider
import com.github.kr328.clash.service.BaseService
import com.github.kr328.clash.service.ManagedAssignmentState
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.model.AccessControlMode

import java.util.UUID

import rikka.preference.MultiProcessPreference

class ServiceStore(context: Context) : ManagedAssignmentState {
    // Service processes read their own preferences; other processes go through the settings provider.
    private fun create(context: Context): SharedPreferences {
        return if (context is BaseService || context is TunService) {
            context.getSharedPreferences("service", Context.MODE_PRIVATE)
        } else {
            MultiProcessPreference(context, Authorities.SETTINGS_PROVIDER)
        }
    }

    /**
     * create runs once during construction, so the backend picked from the context type stays
     * fixed for the object's lifetime, and every delegate below shares this one store.
     */
    private val store = Store(create(context).asStoreProvider())

    /**
     * The UUID is stored as text. A blank value reads as null, and writing null stores "", so
     * clearing activeProfile reads back as null. Non-blank text that is not a valid UUID makes
     * UUID.fromString throw on read.
     */
    var activeProfile: UUID? by store.typedString(
        "active_profile",
        { if (it.isBlank()) null else UUID.fromString(it) },
        { it?.toString() ?: "" },
    )

    /**
     * These fields are raw strings and booleans with "" or false as the unset value. Nothing is
     * parsed here, so UUIDs and revisions in them stay as plain text for callers to interpret.
     */
    override var ayiAccountToken by store.string("ayi_account_token", "")
    override var ayiAccountRevoked by store.boolean("ayi_account_revoked", false)
    override var ayiAppliedRevision by store.string("ayi_applied_revision", "")
    override var ayiAppliedProfileUrl by store.string("ayi_applied_profile_url", "")
    /**
     * These overrides let code that holds only a ManagedAssignmentState read and write the same
     * preference keys as code that uses ServiceStore directly.
     */
    override var ayiManagedProfileUuid by store.string("ayi_managed_profile_uuid", "")
    override var ayiExpectedRevision by store.string("ayi_expected_revision", "")
    override var ayiExpectedProfileUuid by store.string("ayi_expected_profile_uuid", "")
    override var ayiSyncPending by store.boolean("ayi_sync_pending", false)
    override var ayiSyncError by store.string("ayi_sync_error", "")
    override var ayiRetiredProfiles by store.string("ayi_retired_profiles", "")
    var ayiLoadedProfileUuid by store.string("ayi_loaded_profile_uuid", "")
    var ayiLoadedRevision by store.string("ayi_loaded_revision", "")

    var bypassPrivateNetwork by store.boolean("bypass_private_network", true)

    /**
     * The mode falls back to AcceptAll as its default, and the full list of enum values is passed
     * so the stored value can be mapped back to a constant.
     */
    var accessControlMode by
        store.enum("access_control_mode", AccessControlMode.AcceptAll, AccessControlMode.values())

    /**
     * The empty default means no packages are listed until something is assigned.
     */
    var accessControlPackages by
        store.stringSet("access_control_packages", emptySet())

    var dnsHijacking by store.boolean("dns_hijacking", true)

    var systemProxy by store.boolean("system_proxy", true)

    var allowBypass by store.boolean("allow_bypass", true)

    var allowIpv6 by store.boolean("allow_ipv6", false)

    var tunStackMode by store.string("tun_stack_mode", "system")

    var dynamicNotification by store.boolean("dynamic_notification", true)
}
