/*
 * Polls the managed account API once a minute with the stored token and syncs the managed profile
 * from each active assignment. A blank token just waits; an inactive status, a rejection, or any
 * failure once revoked marks the account revoked, posts an event and ends the loop.
 */
package com.github.kr328.clash.service.clash.module

import android.app.Service
import com.github.kr328.clash.service.ManagedAccountApi
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.service.store.ServiceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

class AyiAccountModule(service: Service) : Module<String>(service) {
    override suspend fun run() {
        val store = ServiceStore(service)
        val manager = ProfileManager(service)
        // A missing Job counts as active, so only cancellation ends the loop.
        while (coroutineContext[Job]?.isActive != false) {
            val token = store.ayiAccountToken
            if (token.isBlank()) {
                delay(60_000L)
                continue
            }
            try {
                val assignment = withContext(Dispatchers.IO) {
                    ManagedAccountApi.fetch(token)
                }
                // The token changed during the fetch, so the stale result is dropped and the loop
                // retries at once without delay.
                if (store.ayiAccountToken != token) {
                    continue
                }
                if (assignment.status != "active") {
                    store.ayiAccountRevoked = true
                    enqueueEvent("账户已到期、停用或尚未开通，请联系 Examplesoft")
                    return
                }
                manager.syncManaged(token, assignment.revision, assignment.url, false)
            } catch (e: CancellationException) {
                // Rethrown so the generic handler below never swallows cancellation.
                throw e
            } catch (e: Exception) {
                if (store.ayiAccountToken != token) {
                    continue
                }
                if (e is ManagedAccountApi.Rejected || store.ayiAccountRevoked) {
                    store.ayiAccountRevoked = true
                    enqueueEvent("账户已停用或删除，请联系 Examplesoft")
                    return
                }
                // Other failures retry after the delay, unless a sync is still pending.
                if (store.ayiSyncPending) {
                    enqueueEvent("最新线路同步未完成，请打开应用重试")
                    return
                }
            }
            delay(60_000L)
        }
    }
}
