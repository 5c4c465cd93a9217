/*
 * Loads the selected profile into the native core and reloads it when told to. run listens for
 * profile-change and override-change broadcasts, queues one initial reload, then loops on
 * whichever signal arrives first. Each pass checks the account sync state in ServiceStore, loads
 * the profile directory through Bridge, and reapplies the saved proxy selections. It then records
 * the loaded profile and revision and broadcasts ACTION_PROFILE_LOADED. Any failure enqueues a
 * LoadException and ends run.
 */
package com.github.kr328.clash.service.clash.module

import android.app.Service
import android.content.Intent
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.log.Log
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.data.Database
import com.github.kr328.clash.service.data.ImportedDao
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.sendBroadcastSelf
import com.github.kr328.clash.service.util.importedDir
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select

class ConfigurationModule(service: Service) : Module<ConfigurationModule.LoadException>(service) {
    class LoadException(message: String) : Exception(message)

    /**
     * A conflated channel holds at most one pending reload, so repeated trySend calls merge into
     * one.
     */
    private val reload = Channel<Unit>(Channel.CONFLATED)
    private val store = ServiceStore(service)

    override suspend fun run() {
        val broadcasts = receiveBroadcast {
            addAction(Intents.ACTION_PROFILE_CHANGED)
            addAction(Intents.ACTION_OVERRIDE_CHANGED)
        }

        /**
         * The loaded markers are cleared first, so the store shows no profile as loaded until this
         * run succeeds.
         */
        store.ayiLoadedProfileUuid = ""
        store.ayiLoadedRevision = ""
        /**
         * This send never suspends on a conflated channel, so the first select returns null right
         * away and the active profile is loaded.
         */
        reload.trySend(Unit)
        var previousStableUuid: UUID? = null
        while (true) {
            // UUID of the changed profile, or null when a reload of the active profile is requested
            val pendingStableUuid = select<UUID?> {
                broadcasts.onReceive {
                    // An intent without a uuid extra yields null, which is handled like a reload
                    // of the active profile.
                    it.getStringExtra("uuid")?.let(UUID::fromString)
                }
                reload.onReceive {
                    null
                }
            }

            try {
                val uuid = store.activeProfile ?: throw NullPointerException("No profile selected")

                // Skip changes of other profiles while the active one is already loaded
                if (uuid == previousStableUuid && pendingStableUuid != null && pendingStableUuid != previousStableUuid) {
                    continue
                }
                // When an account token is set, the active profile must equal the expected uuid
                // while a sync is pending, or the managed uuid otherwise. If it does not, the load
                // fails.
                if (store.ayiAccountToken.isNotBlank()) {
                    if (store.ayiAccountRevoked) {
                        throw IllegalStateException("账户当前不可用，请联系 Example")
                    }
                    val expectedProfileUuid = if (store.ayiSyncPending) {
                        store.ayiExpectedProfileUuid
                    } else {
                        store.ayiManagedProfileUuid
                    }
                    if (expectedProfileUuid != uuid.toString()) {
                        throw IllegalStateException("后台最新分配尚未同步完成，请重试")
                    }
                }
                // The revision is read before loading, so the recorded revision is the one seen
                // when this load began.
                val expectedRevision = store.ayiExpectedRevision
                val profile = ImportedDao().queryByUUID(uuid)
                    ?: throw NullPointerException("No profile selected")
                // A blank key is passed as null.
                Bridge.nativeSetAgeSecretKey(profile.ageSecretKey?.takeIf { it.isNotBlank() })
                val profileDir = service.importedDir.resolve(profile.uuid.toString())

                val initializing = CompletableDeferred<Unit>()

                Bridge.nativeLoad(initializing, profileDir.absolutePath)
                // Suspends until nativeLoad completes the deferred.
                initializing.await()

                // Connections are closed only when switching between two different profiles, not
                // on the first load or on a reload of the same profile.
                if (previousStableUuid != null && previousStableUuid != uuid) {
                    Bridge.nativeCloseAllConnections()
                }

                val selections = Database.database.openSelectionProxyDao().querySelections(profile.uuid)
                // Selections that nativePatchSelector rejects are collected by proxy name and
                // deleted, so they are not applied again.
                val selectErrors = selections.filterNot {
                    Bridge.nativePatchSelector (
                        it.proxy,
                        it.selected
                    )
                }.map {
                    it.proxy
                }

                Database.database.openSelectionProxyDao().deleteProxies(selectErrors, profile.uuid)

                // This is set only after a successful load, so the skip check compares against a
                // profile that is actually loaded.
                previousStableUuid = uuid
                StatusProvider.currentProfile = profile.name
                val loadedProfileUuid = uuid.toString()
                // For example, if a profile is loaded that is neither the expected nor the managed
                // one, the markers stay as they were.
                if (loadedProfileUuid == store.ayiExpectedProfileUuid || loadedProfileUuid == store.ayiManagedProfileUuid) {
                    store.ayiLoadedProfileUuid = loadedProfileUuid
                    store.ayiLoadedRevision = expectedRevision
                }
                service.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_LOADED).putExtra("uuid", uuid.toString()))

                Log.d("Profile ${profile.name} loaded")
            } catch (e: Exception) {
                // With an account, a failed load marks the sync as pending and stores an error
                // message.
                if (store.ayiAccountToken.isNotBlank()) {
                    store.ayiSyncPending = true
                    store.ayiSyncError = "代理核心未能加载最新线路，请重试同步"
                }
                enqueueEvent(LoadException(e.message ?: "Unknown"))
                // Returning ends the loop, so later broadcasts are no longer handled.
                return
            }
        }
    }
}
