/*
 * Runs the main screen: it shows the design, fills it with whether Clash is running and the
 * current tunnel mode, and starts a device report. It then loops while the coroutine is active,
 * re-reading that state and starting a new report on service, Clash and profile events, and
 * ignoring all other events. Helper methods read the account and a profile digest over HTTP on the
 * IO dispatcher. Another picks a node from the first non-empty Selector group, switches the
 * selector when needed, and returns a snapshot.
 */
package com.github.kr328.clash

import androidx.camera.core.impl.utils.CompareSizesByArea

import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.AyiSmartHttp
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : BaseActivity<AyiMainDesign>() {
    /**
     * Thrown by fetchAccount only for HTTP 401 or 403, so a catch of this subclass separates a
     * rejected account from the plain IllegalStateException raised for other failed statuses.
     */
    class AccountRejectedException(message: String) : IllegalStateException(message)

    /**
     * fetchNodes fills group and testGroup with the same group name, and selected and activeNode
     * with the same chosen node; nodes keeps every non-group entry, including those later filtered
     * out as notices.
     */
    data class NodeSnapshot(
        val group: String,
        val selected: String,
        val nodes: ArrayList<Proxy>,
        val activeNode: String,
        val testGroup: String
    )

    override suspend fun main() {
        val design = AyiMainDesign(this)

        setContentDesign(design)

        /**
         * Launched as its own coroutine, so the first fetch does not wait for the report.
         */
        launch { reportAyiDevice() }

        design.fetch()

        while (isActive) {
            // A select with a single clause simply waits for the next event; cancelling the scope
            // ends the loop through isActive.
            select<Unit> {
                events.onReceive {
                    when (it) {
                        Event.ServiceRecreated,
                        Event.ClashStart,
                        Event.ClashStop,
                        Event.ProfileLoaded,
                        Event.ProfileChanged -> {
                            design.fetch()
                            // Every matching event starts another report coroutine next to the
                            // refetch.
                            launch { reportAyiDevice() }
                        }
                        else -> Unit
                    }
                }
            }
        }
    }

    private suspend fun AyiMainDesign.fetch() {
        setClashRunning(clashRunning)

        // The running flag comes from the activity, while the mode needs a query to the Clash
        // service.
        val state = withClash { queryTunnelState() }

        setMode(state.mode)
    }

    // Turns off the periodic update of the old URL profile so it is only refreshed on demand.
    private suspend fun disableLegacyScheduledRefresh() {
        withProfile {
            val profile = queryAll().firstOrNull {
                it.name == "Ayi AI" && it.type == Profile.Type.Url
            }

            if (profile == null || profile.interval == 0L) return@withProfile

            patch(profile.uuid, profile.name, profile.source, 0L, profile.ageSecretKey)
            commit(profile.uuid, null)
        }
    }

    private suspend fun fetchAccount(token: String): JSONObject = withContext(Dispatchers.IO) {
        val response = AyiSmartHttp.request(
            "https://plan.service.example/api/app/me",
            "GET",
            mapOf(
                "Cache-Control" to "no-cache",
                "Authorization" to "Bearer $token",
                "Accept" to "application/json"
            ),
            connectTimeoutMs = 5000,
            readTimeoutMs = 6500
        )

        val code = response.code

        // This check comes before the 2xx check, so 401 and 403 get their own exception, while any
        // other non-2xx status, such as 500, gets IllegalStateException.
        if (code == 401 || code == 403)
            throw AccountRejectedException("Account revoked")

        if (code !in 200 until 300)
            throw IllegalStateException("account sync failed")

        // A body without a "user" object makes getJSONObject throw JSONException.
        JSONObject(response.bodyText).getJSONObject("user")
    }

    private suspend fun fetchProfileDigest(token: String, revision: String): String? =
        withContext(Dispatchers.IO) {
            val response = AyiSmartHttp.request(
                "https://plan.service.example/api/app/profile-digest",
                "GET",
                mapOf(
                    "Cache-Control" to "no-cache",
                    "Authorization" to "Bearer $token",
                    "Accept" to "application/json"
                ),
                connectTimeoutMs = 4500,
                readTimeoutMs = 5000
            )

            // Stays null for a non-2xx status, a revision mismatch, or a digest that is not
            // exactly 64 lowercase hex characters; optString gives "" for a missing key, which
            // fails the regex.
            var digest: String? = null

            if (response.code in 200 until 300) {
                val body = JSONObject(response.bodyText)
                val candidate = body.optString("digest")

                // Only accept a SHA-256 hex digest that belongs to the expected revision.
                if (body.optString("revision") == revision &&
                    Regex("[0-9a-f]{64}").matches(candidate)
                ) {
                    digest = candidate
                }
            }

            digest
        }

    private suspend fun fetchNodes(pinnedNode: String): NodeSnapshot? {
        val result = withClash {
            val global = queryTunnelState().mode == TunnelState.Mode.Global

            // The sequence queries groups lazily, so no group after the first Selector with
            // proxies is queried; when nothing matches, fetchNodes returns null.
            val (groupName, group) = queryProxyGroupNames(uiStore.proxyExcludeNotSelectable)
                .sortedWith(CompareSizesByArea(1, global))
                .asSequence()
                .map { it to queryProxyGroup(it, uiStore.proxySort) }
                .firstOrNull { it.second.type == "Selector" && it.second.proxies.isNotEmpty() }
                ?: return@withClash null

            // Nested groups are dropped, and usable also removes entries that isServiceNotice
            // flags on title plus name; missing is checked against nodes, not usable.
            val nodes = group.proxies.filterTo(ArrayList()) { !it.isGroup }
            val usable = nodes.filterTo(ArrayList()) { !isServiceNotice("${it.title} ${it.name}") }
            val missing = nodes.none { it.name == group.now }

            // Branch order matters: with now "A" and a usable pinned "B", the selector is patched
            // to "B"; with a blank pin and "A" still in nodes, "A" is kept; only a current
            // selection absent from nodes triggers the fallback.
            val selected = when {
                usable.isEmpty() -> group.now
                pinnedNode.isNotBlank() &&
                        usable.any { it.name == pinnedNode } &&
                        group.now != pinnedNode -> {
                    patchSelector(groupName, pinnedNode)
                    pinnedNode
                }
                missing -> {
                    // The current selection is gone, prefer a node outside HK/MO/CN.
                    val fallback = usable.firstOrNull { !isHkMoCnNode("${it.title} ${it.name}") }?.name
                        ?: usable.first().name
                    patchSelector(groupName, fallback)
                    fallback
                }
                else -> group.now
            }

            NodeSnapshot(groupName, selected, nodes, selected, groupName)
        }

        return result
    }
}
