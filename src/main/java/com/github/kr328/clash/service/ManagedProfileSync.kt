/*
 * Wraps a disconnect callback and profile deletion; rollback returns a failed delete as a failed
 * Result rather than throwing.
 */
package com.github.kr328.clash.service

import java.util.UUID

internal class ManagedProfileSync(
    val profiles: ProfileManager,
    val disconnect: suspend () -> Unit,
) {
    private suspend fun disconnectOnce() {
        disconnect()
    }

    private suspend fun rollback(failed: UUID): Result<Unit> = runCatching {
        profiles.delete(failed)
    }
}
