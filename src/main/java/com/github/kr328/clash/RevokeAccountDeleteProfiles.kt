/*
 * Deletes every profile the manager lists whose name is exactly "Ayi AI".
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IProfileManager

suspend fun revokeAccountDeleteProfiles(manager: IProfileManager) {
    for (item in manager.queryAll().filter { it.name == "Ayi AI" })
        manager.delete(item.uuid)
}
