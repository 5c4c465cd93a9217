/*
 * Runs a managed profile sync inside withProfile, passing false as the final argument.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.withProfile

internal suspend fun activateSyncProfile(token: String, revision: String, profileUrl: String) = withProfile {
    syncManaged(token, revision, profileUrl, false)
}
