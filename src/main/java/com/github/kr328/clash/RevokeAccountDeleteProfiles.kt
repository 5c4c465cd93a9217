/*
 * Deletes every profile the manager lists whose name is exactly "Nimbus Link".
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IProfileManager

suspend fun revokeAccountDeleteProfiles(manager: IProfileManager) {
    for (item in manager.queryAll().filter { it.name == "Nimbus Link" })
        manager.delete(item.uuid)
}
