/*
 * Brings a managed profile in line with a server assignment for one login session, made of a
 * revision and a subscription URL, and then deletes managed profiles recorded as retired. apply
 * runs under a mutex and checks the session token again after each suspending step, stopping if
 * the login changed or was revoked. Shared state records the expected, applied and retired
 * profiles, a pending flag and an error message. When apply fails, it marks the sync pending,
 * disconnects and deletes a new import that did not become active. cleanup runs at the end of each
 * successful apply.
 */
package com.github.kr328.clash.service

import com.github.kr328.clash.service.model.Profile
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.UUID

internal class ManagedProfileSync(
    val profiles: ProfileManager,
    val state: ManagedAssignmentState,
    val verifyLatest: suspend (String, String, String) -> Unit,
    val waitLoaded: suspend (UUID, String) -> Unit,
    val sameContent: suspend (UUID, UUID) -> Boolean,
    val disconnect: suspend () -> Unit,
) {
    suspend fun apply(
        token: String,
        revision: String,
        profileUrl: String,
        force: Boolean,
    ): String = lock.withLock {
        // Checking both before and after queryAll means a session change during the query stops
        // the run before any state is written.
        checkSession(token)
        val existing = profiles.queryAll()
        checkSession(token)

        // The recorded managed UUID wins; any active profile with the managed name is the fallback
        // when that UUID is blank or no longer matches.
        val previous = existing.firstOrNull {
            it.uuid.toString() == state.ayiManagedProfileUuid && it.name == managedProfileName
        } ?: existing.firstOrNull { it.name == managedProfileName && it.active }

        // The assignment is already applied: only make sure it is active and loaded.
        if (
            !force &&
                !state.ayiSyncPending &&
                revision.isNotBlank() &&
                profileUrl.isNotBlank() &&
                revision == state.ayiAppliedRevision &&
                profileUrl == state.ayiAppliedProfileUrl &&
                previous != null &&
                previous.imported &&
                previous.source == profileUrl
        ) {
            // Fast path: nothing is imported, so on failure there is no new profile to delete.
            try {
                if (!previous.active) profiles.setActive(previous)
                waitLoaded(previous.uuid, revision)
                checkSession(token)
                cleanup(previous.uuid, token)
                return@withLock previous.uuid.toString()
            } catch (e: Exception) {
                // A failure from a replaced session leaves the new session's state alone.
                if (token == state.ayiAccountToken) {
                    state.ayiSyncPending = true
                    state.ayiSyncError = "代理核心未确认最新线路，请重试同步"
                    // NonCancellable lets disconnect still run when the failure is a coroutine
                    // cancellation.
                    withContext(NonCancellable) { disconnect() }
                }
                throw e
            }
        }

        // Setting pending before importing keeps later calls off the fast path until this run
        // completes.
        state.ayiSyncPending = true
        state.ayiExpectedRevision = revision
        state.ayiExpectedProfileUuid = ""
        state.ayiSyncError = "正在获取后台最新分配"

        var created: UUID? = null
        try {
            if (revision.isBlank() || profileUrl.isBlank()) {
                throw IllegalArgumentException("后台尚未提供有效的最新订阅，请联系 Nimbus")
            }
            val uuid = profiles.create(Profile.Type.Url, managedProfileName, profileUrl)
            // Recorded right after create so the catch block can delete the import if a later step
            // throws.
            created = uuid
            profiles.commit(uuid, null)
            checkSession(token)

            val imported = profiles.queryByUUID(uuid)
            if (imported == null || !imported.imported || imported.source != profileUrl) {
                throw IllegalStateException("最新订阅导入未完成")
            }
            checkSession(token)

            // Keep the previous profile when the new import has the same content.
            val target = if (
                previous != null &&
                    previous.source == profileUrl &&
                    previous.active &&
                    sameContent(previous.uuid, uuid)
            ) previous else imported

            state.ayiExpectedProfileUuid = target.uuid.toString()
            // setActive is called only when the target is not already the active profile.
            if (profiles.queryActive()?.uuid != target.uuid) profiles.setActive(target)

            waitLoaded(target.uuid, revision)
            checkSession(token)
            if (force) {
                // In a forced run, only a Rejected verification aborts; any other verification
                // failure is ignored.
                val failure = runCatching { verifyLatest(token, revision, profileUrl) }.exceptionOrNull()
                if (failure is ManagedAccountApi.Rejected) throw failure
            }
            checkSession(token)

            // Every other managed profile, including an unused new import, is retired.
            val retired = state.ayiRetiredProfiles.split(',') +
                existing
                    .filter { it.name == managedProfileName && it.uuid != target.uuid }
                    .map { it.uuid.toString() } +
                listOfNotNull(uuid.takeIf { it != target.uuid }?.toString())
            state.ayiRetiredProfiles = retired
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(",")
            state.ayiManagedProfileUuid = target.uuid.toString()
            state.ayiAppliedProfileUrl = profileUrl
            state.ayiAppliedRevision = revision
            state.ayiSyncPending = false
            state.ayiSyncError = ""

            cleanup(target.uuid, token)
            target.uuid.toString()
        } catch (e: Exception) {
            if (token == state.ayiAccountToken) {
                state.ayiSyncPending = true
                state.ayiSyncError = "最新线路同步未完成，请联网后重试"
                withContext(NonCancellable) { disconnect() }
            }
            // Drop a new import that did not become the active profile.
            val pending = created
            // An import that setActive already made active is kept.
            if (pending != null && profiles.queryActive()?.uuid != pending) {
                withContext(NonCancellable) { profiles.delete(pending) }
            }
            throw e
        }
    }

    suspend fun cleanup(target: UUID, token: String) {
        val remaining = ArrayList<String>()
        val retired = state.ayiRetiredProfiles
            .split(',')
            .filter { it.isNotBlank() }
            .distinct()
        for (raw in retired) {
            // If the session changes mid-loop, cleanup returns without rewriting the list.
            if (token != state.ayiAccountToken) return
            // Entries that fail to parse are dropped, because they are neither deleted nor kept.
            val uuid = runCatching { UUID.fromString(raw) }.getOrNull() ?: continue
            try {
                // The kept or currently active profile stays retired until a later run.
                if (uuid == target || profiles.queryActive()?.uuid == uuid) {
                    remaining.add(raw)
                    continue
                }
                // A profile that no longer resolves with the managed name is not deleted, and its
                // entry is dropped.
                if (profiles.resolveProfile(uuid)?.name == managedProfileName) profiles.delete(uuid)
            } catch (e: Exception) {
                remaining.add(raw)
            }
        }
        // What is left is the kept or active profile and the entries whose deletion threw.
        if (token == state.ayiAccountToken) state.ayiRetiredProfiles = remaining.joinToString(",")
    }

    private suspend fun disconnectOnce() {
        disconnect()
    }

    private suspend fun rollback(failed: UUID): Result<Unit> = runCatching {
        profiles.delete(failed)
    }

    private fun checkSession(token: String) {
        // A blank token always fails, even if the stored token is also blank.
        if (token.isBlank() || token != state.ayiAccountToken || state.ayiAccountRevoked) {
            throw IllegalStateException("登录状态已变更，请重新登录")
        }
    }

    private companion object {
        const val managedProfileName = "Ayi AI"

        /**
         * It lives in the companion object, so every instance shares one mutex and all apply calls
         * run one at a time.
         */
        val lock = Mutex()
    }
}
