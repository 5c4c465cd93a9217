/*
 * Changes the proxy mode by reading the Session override slot from the core, setting its mode and
 * writing the same object back to the same slot. All other fields of the override go back
 * unchanged.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.util.Clash

/**
 * Applies a {@link AyiMainDesign.Request.SetMode} request by reading
 * the current configuration override, overriding the requested mode,
 * and pushing the patched snapshot back to the running core.
 */
class MainActivitySetModeAction(
    private val request: AyiMainDesign.Request,
) {
    suspend fun run(client: IClashManager) {
        // Read the current override, patch only the mode field,
        // and push the snapshot back.
        val override: ConfigurationOverride = client.queryOverride(
            Clash.OverrideSlot.Session
        )
        // The cast throws if the request is not SetMode, so callers must only pass SetMode here.
        override.mode = (request as AyiMainDesign.Request.SetMode).mode
        client.patchOverride(
            Clash.OverrideSlot.Session, override
        )
    }
}
