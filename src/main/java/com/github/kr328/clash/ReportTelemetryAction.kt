/*
 * Sends managed telemetry for the captured token through the given profile manager.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IProfileManager

internal class ReportTelemetryAction(
    private val token: String,
) {
    suspend operator fun invoke(it: IProfileManager) {
        it.reportManagedTelemetry(token)
    }
}
