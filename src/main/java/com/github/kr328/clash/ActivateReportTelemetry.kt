/*
 * Sends managed telemetry through withProfile. runCatching swallows every failure, so nothing
 * reaches the caller.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.withProfile

internal suspend fun activateReportTelemetry(token: String) {
    runCatching { withProfile { ReportTelemetryAction(token)(this) } }
}
