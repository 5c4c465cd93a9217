/*
 * Returns the core's total traffic counter as a Long by calling the client directly.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

/**
 * Queries the core's total traffic counter via {@code queryTrafficTotal}.
 */
class MainActivityTrafficQuery {
    suspend fun query(client: IClashManager): Long {
        return client.queryTrafficTotal()
    }
}
