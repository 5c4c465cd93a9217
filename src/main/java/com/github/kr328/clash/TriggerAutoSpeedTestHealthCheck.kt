/*
 * Asks the Clash manager to health-check the target group.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

suspend fun triggerAutoSpeedTestHealthCheck(manager: IClashManager, targetGroup: String) {
    manager.healthCheck(targetGroup)
}
