/*
 * Asks the Clash manager to health-check the named node.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

suspend fun testSingleNodeHealthCheck(manager: IClashManager, nodeName: String) {
    manager.healthCheck(nodeName)
}
