/*
 * Calls syncManaged with the captured token, revision and URL. The sync is forced when force or
 * contentChanged is set.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IProfileManager

internal class SyncManagedAction(
    private val token: String,
    private val revision: String,
    private val profileUrl: String,
    private val force: Boolean,
    private val contentChanged: Boolean,
) {
    suspend operator fun invoke(it: IProfileManager) =
        it.syncManaged(token, revision, profileUrl, force || contentChanged)
}
