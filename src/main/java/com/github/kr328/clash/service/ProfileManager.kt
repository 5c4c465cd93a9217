/*
 * Keeps profile records and their imported files on top of ImportedDao and ServiceStore. create
 * adds a row that is not yet imported. commit fetches the YAML, from a staged file or from the
 * source URL, writes it under the imported directory, has the core validate it, and only then
 * marks the row imported. setActive stores the active uuid and broadcasts the change. syncManaged
 * wires this class, the store and the account API into ManagedProfileSync through callbacks:
 * rechecking the assignment, waiting for the core to report the profile loaded, comparing two
 * imported files, and stopping the service.
 */
package com.github.kr328.clash.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.service.data.Database
import com.github.kr328.clash.service.data.ImportedDao
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.importedDir
import com.github.kr328.clash.service.util.sendBroadcastSelf
import com.github.kr328.clash.util.stopClashService
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Keeps profiles: a row in the database and, once imported, the file imported/<uuid>/config.yaml
 * that the core loads.
 */
class ProfileManager(private val context: Context) : IProfileManager {
    private val store = ServiceStore(context)
    private val dao = ImportedDao()

    /**
     * Each profile's active flag comes from comparing its uuid with the stored active uuid.
     */
    override suspend fun queryAll(): List<Profile> = dao.queryAll(store.activeProfile)

    override suspend fun queryActive(): Profile? = store.activeProfile?.let { queryByUUID(it) }

    /**
     * Loads every row and filters in memory, so unimported profiles are found too, unlike
     * ImportedDao.queryByUUID.
     */
    suspend fun queryByUUID(uuid: UUID): Profile? = queryAll().firstOrNull { it.uuid == uuid }

    suspend fun resolveProfile(uuid: UUID): Profile? = queryByUUID(uuid)

    suspend fun create(type: Profile.Type, name: String, source: String): UUID =
        UUID.randomUUID().also { dao.insert(it, name, type, source) }

    /**
     * Imports the profile's configuration: the inline profile staged at sign-in or sync for the
     * managed profile, else a download of its source URL.
     */
    suspend fun commit(uuid: UUID, callback: ((String) -> Unit)?) {
        val profile = queryByUUID(uuid) ?: throw IllegalArgumentException("profile $uuid not found")
        val staged = File(context.filesDir, "ayi_inline_staged.yaml")
        // The staged file is used only for the profile named Ayi AI and is deleted once read. A
        // second commit therefore downloads from the source instead.
        val content = if (profile.name == "Ayi AI" && staged.exists()) {
            staged.readBytes().also { staged.delete() }
        } else {
            val response = AyiSmartHttp.request(profile.source, "GET", mapOf("Accept" to "*/*"), null, 10_000, 30_000)
            // A status outside 200..299 aborts the commit before anything is written to disk.
            if (response.code !in 200..299) throw IllegalStateException("订阅下载失败（${response.code}）")
            response.payload
        }
        val dir = context.importedDir.resolve(uuid.toString()).apply { mkdirs() }
        dir.resolve("config.yaml").writeBytes(content)
        // If the core rejects the configuration, the whole profile directory is deleted and the
        // error is rethrown. The database row is then left as it was.
        runCatching { Bridge.nativeValidate(dir.path) }.onFailure { dir.deleteRecursively(); throw it }
        // The callback runs after validation succeeds but before the row is marked imported with
        // the current time.
        callback?.invoke(profile.name)
        dao.update(uuid, ContentValues().apply {
            put("imported", 1)
            put("updated_at", System.currentTimeMillis())
        })
    }

    suspend fun setActive(profile: Profile) {
        // The store is written before the broadcast, so receivers that read activeProfile see the
        // new uuid.
        store.activeProfile = profile.uuid
        context.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_CHANGED).putExtra("uuid", profile.uuid.toString()))
    }

    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        dao.update(uuid, ContentValues().apply {
            put("name", name)
            put("source", source)
            put("interval", interval)
        })
    }

    /**
     * Removes the row, the stored selections and the files, in that order. The active pointer is
     * cleared only if it named this profile.
     */
    override suspend fun delete(uuid: UUID) {
        dao.remove(uuid)
        Database.database.openSelectionProxyDao().clear(uuid)
        context.importedDir.resolve(uuid.toString()).deleteRecursively()
        if (store.activeProfile == uuid) store.activeProfile = null
    }

    override suspend fun syncManaged(token: String, revision: String, profileUrl: String, force: Boolean): String =
        ManagedProfileSync(
            profiles = this,
            state = store,
            verifyLatest = { t, r, u ->
                val latest = ManagedAccountApi.fetch(t)
                if (latest.revision != r || latest.url != u) throw IllegalStateException("后台分配已更新，请重新同步")
            },
            waitLoaded = { uuid, r ->
                // Only a running core loads profiles; when it is stopped it loads this one at start.
                var waited = 0
                while (StatusProvider.serviceRunning &&
                    (store.ayiLoadedProfileUuid != uuid.toString() || store.ayiLoadedRevision != r)
                ) {
                    // Checks every 100 ms and gives up after 15 000 ms of accumulated delay, which
                    // is at most 150 rounds. The loop also ends as soon as the service stops.
                    if (waited >= 15_000) throw IllegalStateException("代理核心未确认最新线路")
                    delay(100)
                    waited += 100
                }
            },
            sameContent = { a, b ->
                context.importedDir.resolve("$a/config.yaml").readBytes()
                    .contentEquals(context.importedDir.resolve("$b/config.yaml").readBytes())
            },
            disconnect = { context.stopClashService() },
        ).apply(token, revision, profileUrl, force)

    override suspend fun reportManagedTelemetry(token: String) = ManagedTelemetry.report(context, token)
}
