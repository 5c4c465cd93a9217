/*
 * Calls syncManaged with the captured token, revision and URL. The sync is forced when force is
 * set or when contentChanged holds true at the moment of the call, not at construction.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IProfileManager
import kotlin.jvm.internal.Ref

internal class SyncManagedAction(
    private val token: String,
    private val revision: String,
    private val profileUrl: String,
    private val force: Boolean,
    private val contentChanged: Ref.BooleanRef,
) {
    suspend operator fun invoke(it: IProfileManager) =
        it.syncManaged(token, revision, profileUrl, force || contentChanged.element)
}
