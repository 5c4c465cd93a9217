/*
 * Runs the app's main screen. main() first loads status and the node list, then loops over three
 * channels: service events, screen requests and a one-second ticker. Each message either refreshes
 * the screen or starts an action. Account checks run through pollAccountState and
 * refreshAccountState. They validate the saved token, store the expiry and decide whether the
 * managed profile must be synced again, based on revision, profile URL, schema and digest. Several
 * in-flight flags, all fields of this one instance, keep account checks, profile syncs and speed
 * tests from overlapping. revokeAccount is the common exit: it clears the account and moves to
 * AccountActivity.
 */
package com.github.kr328.clash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.common.util.ticker
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.design.ui.ToastDuration
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import online.ayi.ai.R
import org.json.JSONObject

class MainActivity : BaseActivity<AyiMainDesign>() {

    /**
     * Set by pollAccountState before it launches and cleared in that coroutine's finally block;
     * while it is true, further pollAccountState calls return at once.
     */
    internal var accountCheckInFlight = false
    internal var lastAccountPollAt = 0L
    internal var lastNodeSnapshotAt = 0L
    /**
     * elapsedRealtime at which the last speed test started; 0 means no test yet, which skips the
     * 12-second cooldown check.
     */
    private var lastNodeTestAt = 0L
    /**
     * True from the moment a speed test is accepted until its launched coroutine finishes, even if
     * the coroutine fails.
     */
    internal var nodeTestInFlight = false
    /**
     * Blocks a second profile sync while one is running inside refreshAccountState; the finally
     * block clears it on every exit from the try, including early returns.
     */
    private var profileSyncInFlight = false
    /**
     * Set before the work runs, so disableLegacyScheduledRefresh does its work at most once per
     * activity instance, even if that work fails.
     */
    private var quietScheduleChecked = false

    // 本地引擎配置格式版本；已保存的版本更低时强制重新同步
    private val engineProfileSchema = 3
    /**
     * 30 minutes, that is 1,800,000 ms, between digest checks while the revision is unchanged.
     */
    private val profileDigestIntervalMs = TimeUnit.MINUTES.toMillis(30)
    /**
     * Name of the group from the last successful fetchNodes snapshot, or blank when no nodes were
     * found; health checks and the pinned-node rescue both read it.
     */
    internal var nodeHealthCheckGroup = ""
    /**
     * Starts true and is cleared on the first active account response, so the expiry reminder
     * shows at most once per activity instance.
     */
    internal var entryExpiryReminderPending = true

    /**
     * Thrown only when AyiApi.account returns null. refreshAccountState treats it as a rejected
     * token and revokes; other failures only show a retry message.
     */
    private class AccountRejectedException : Exception()

    /**
     * Carries the query results out of the withClash block as one value. fetchNodes fills group
     * and testGroup with the same group name.
     */
    private class NodeSnapshot(
        val group: String,
        val selected: String,
        val nodes: ArrayList<Proxy>,
        val activeNode: String,
        val testGroup: String,
    )

    companion object {
        /** 当前激活套餐离到期不足 3 天的天数；无到期时间或已过期/远期返回 null */
        fun daysUntilExpiry(expiresAt: String?): Int? {
            if (expiresAt.isNullOrBlank()) return null
            // Any string not in this exact millisecond UTC pattern fails to parse; since the
            // formatter is non-lenient, the function then returns null.
            val exp = runCatching {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                fmt.timeZone = TimeZone.getTimeZone("UTC"); fmt.isLenient = false
                fmt.parse(expiresAt)?.time
            }.getOrNull() ?: return null
            val thresholdMs = TimeUnit.DAYS.toMillis(3)
            val remain = exp - System.currentTimeMillis()
            // Exactly zero or negative time left returns null, as does anything over 72 hours;
            // exactly 72 hours left still returns 3.
            if (remain <= 0 || remain > thresholdMs) return null
            // 向上取整到天
            val ceilDay = (remain + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1)
            return ceilDay.toInt()
        }

        /** 把服务端 "2026-07-07T11:31:54.582Z"(UTC) 转成用户时区的 "2026-07-07"；解析失败原样返回前10位 */
        fun formatExpiry(expiresAt: String?): String {
            if (expiresAt.isNullOrBlank()) return "--"
            return runCatching {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                // The output formatter uses the device's default time zone, so 20:00 UTC shows as
                // the next day in UTC+8. A null parse result falls back to the current date.
                SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(fmt.parse(expiresAt) ?: Date())
            }.getOrElse { expiresAt.substring(0, minOf(10, expiresAt.length)) }
        }
    }

    override suspend fun main() {
        val design = AyiMainDesign(this)

        setContentDesign(design)

        // Runs alongside the first fetches; neither call's failure reaches the loop, since both
        // wrap their work in runCatching.
        launch {
            disableLegacyScheduledRefresh()
            reportAyiDevice()
        }

        fetch(design)
        fetchNodes(design)

        AyiUpdater.check(false, this)

        // The one-second tick only calls fetch; the node list is refreshed by events and requests,
        // not by the timer.
        val ticker = ticker(TimeUnit.SECONDS.toMillis(1))

        while (isActive) {
            // Handles exactly one message per loop pass from whichever channel is ready. Handlers
            // run inline, so a slow fetch delays every other event.
            select<Unit> {
                events.onReceive {
                    MainActivityEventCollector(this@MainActivity, design).handle(it)
                }
                design.requests.onReceive {
                    MainActivityRequestHandler(this@MainActivity, design).handle(it)
                }
                ticker.onReceive {
                    fetch(design)
                    TrafficTickAction(this@MainActivity, this, design)(it)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Force light system bars
        enforceLightSystemBars()
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Registered in onCreate, before the activity starts, as the result API requires. The
            // empty callback means a denial is simply ignored.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { }.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onStart() {
        super.onStart()
        // Reapplied on start and on regaining focus, because the window's bar appearance can be
        // changed while the activity is in the background.
        enforceLightSystemBars()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enforceLightSystemBars()
        }
    }

    /**
     * Makes both system bars transparent with dark icons. It sets the legacy flags and also the
     * compat controller, so dark icons are requested on every API level.
     */
    fun enforceLightSystemBars() {
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        var flags = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        // Assigning replaces the whole systemUiVisibility value, clearing any other flags; below
        // API 23 it becomes 0.
        window.decorView.systemUiVisibility = flags
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    fun pollAccountState(design: AyiMainDesign, manual: Boolean) {
        // The check and the set run synchronously on the caller's thread before launch, so two
        // calls in a row cannot both start a refresh.
        if (accountCheckInFlight) return
        accountCheckInFlight = true
        launch { AccountPollAction(this@MainActivity, design, manual)() }
    }

    // 校验 token、同步到期时间，并在后台分配有更新时重新同步线路
    internal suspend fun refreshAccountState(design: AyiMainDesign, manual: Boolean) {
        val prefs = getSharedPreferences("ayi_ai_account", MODE_PRIVATE)
        val token = prefs.getString("token", null)
        if (token.isNullOrBlank()) {
            // No saved token means the session cannot be checked, so the account is revoked.
            revokeAccount()
            return
        }

        val account = runCatching { fetchAccount(token) }
        val error = account.exceptionOrNull()
        if (error != null) {
            // 请求期间 token 已被替换时，结果作废
            if (token != prefs.getString("token", null)) return
            if (error is AccountRejectedException) {
                revokeAccount()
                return
            }
            // Background failures stay silent unless a sync is pending; manual checks always show
            // the retry message.
            if (!manual && !ServiceStore(this).ayiSyncPending) return
            design.setNodeMessage("连接后台未完成，联网后自动重试")
            return
        }
        val json = account.getOrThrow()
        // Same check on success: a token replaced during the request discards the response.
        if (token != prefs.getString("token", null)) return

        val status = json.optString("status", "pending")
        val expiresAt = json.optString("expiresAt", "")
        // The expiry is saved before the status check, so fetch can show it later without a
        // network call.
        prefs.edit().putString("expires_at", expiresAt).apply()
        val username = prefs.getString("username", "") ?: ""
        design.setAccount(username, formatExpiry(expiresAt))

        // Any status other than "active" revokes the account. That includes "pending", which is
        // also used when the field is missing.
        if (status == "active") {
            if (entryExpiryReminderPending) {
                entryExpiryReminderPending = false
                val days = daysUntilExpiry(expiresAt)
                if (days != null) {
                    design.showExpiryReminder(days, formatExpiry(expiresAt))
                }
            }
        } else {
            revokeAccount()
            return
        }

        val revision = json.optString("revision", "")
        val store = ServiceStore(this)
        val appliedRevision = store.ayiAppliedRevision
        // A missing engine_schema reads as 0, so the first run always counts as outdated and
        // forces a sync.
        val schemaOutdated = prefs.getInt("engine_schema", 0) < engineProfileSchema
        var profileChanged = schemaOutdated
        var digest: String? = null

        // 版本号未变时，按间隔比对配置摘要，发现服务端内容变化也要重新同步
        if (!manual && !store.ayiSyncPending && revision == appliedRevision && !schemaOutdated) {
            val now = System.currentTimeMillis()
            // With no stored timestamp the difference is huge, so the first automatic check always
            // fetches a digest.
            if (now - prefs.getLong("profile_digest_check_at", 0L) >= profileDigestIntervalMs) {
                prefs.edit().putLong("profile_digest_check_at", now).apply()
                digest = runCatching { fetchProfileDigest(token, revision) }.getOrNull()
                if (digest == null) {
                    // 取摘要失败：5 分钟后再试，而不是等满整个间隔
                    prefs.edit()
                        .putLong("profile_digest_check_at", now - profileDigestIntervalMs + TimeUnit.MINUTES.toMillis(5))
                        .apply()
                } else {
                    // With no stored digest, any fetched digest counts as a change.
                    profileChanged = digest != prefs.getString("profile_digest", null)
                }
            }
        }

        val profileUrl = json.optString("profileUrl", "")
        // Returns early only for an automatic check with nothing pending, the same revision, the
        // same profile URL and no detected change; every other case syncs.
        if (!manual && !store.ayiSyncPending && revision == appliedRevision) {
            if (profileUrl == store.ayiAppliedProfileUrl && !profileChanged) return
        }

        // Returns before the try block, so the finally block does not clear the flag owned by the
        // running sync.
        if (profileSyncInFlight) return
        profileSyncInFlight = true
        design.setNodeMessage("正在同步最新线路…")

        try {
            // The returned Result is ignored; a staging failure does not stop the profile sync
            // below.
            stageInlineProfileIfAvailable(token)
            withProfile {
                SyncManagedAction(token, revision, profileUrl, manual, profileChanged)(this)
            }

            if (token != prefs.getString("token", null)) return
            // A sync counts as done only when nothing is pending and the applied revision equals
            // the fetched one; otherwise control goes to the catch block.
            if (store.ayiSyncPending || store.ayiAppliedRevision != revision) {
                throw IllegalStateException("最新分配未启用")
            }

            var appliedDigest = digest
            // Fetches a digest only when none was read above and the sync was manual or changed
            // the revision or schema. The stored value becomes the baseline for later digest
            // checks.
            if (appliedDigest == null && (manual || revision != appliedRevision || schemaOutdated)) {
                appliedDigest = runCatching { fetchProfileDigest(token, revision) }.getOrNull()
            }

            // Revision, schema and digest are written in one edit, so they are saved together.
            val editor = prefs.edit()
                .putString("profile_revision", revision)
                .putInt("engine_schema", engineProfileSchema)
            if (appliedDigest != null) {
                editor.putString("profile_digest", appliedDigest)
                editor.putLong("profile_digest_check_at", System.currentTimeMillis())
            }
            editor.apply()

            fetch(design)
            fetchNodes(design)

            if (manual) {
                design.showToast("后台最新节点已同步", ToastDuration.Short)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (token != prefs.getString("token", null)) return
            // The store can be marked revoked during the sync; in that case the whole account is
            // cleared instead.
            if (store.ayiAccountRevoked) {
                revokeAccount()
                return
            }
            if (store.ayiSyncPending) {
                // 新分配未能启用时停掉旧线路，避免继续使用过期配置
                stopClashService()
                design.setRunning(false)
                design.setNodes("", "", emptyList(), "")
                design.setNodeMessage("最新线路同步失败，旧线路已暂停；联网后自动重试")
            }
            if (manual) {
                design.showToast("最新线路未同步完成，请稍后重试", ToastDuration.Long)
            }
        } finally {
            profileSyncInFlight = false
        }
    }

    /**
     * Turns off periodic updates on every profile with a positive interval, keeping its uuid, name
     * and source. Failures are ignored and are not retried, because of the flag.
     */
    internal suspend fun disableLegacyScheduledRefresh() {
        if (quietScheduleChecked) return
        quietScheduleChecked = true
        runCatching {
            withProfile {
                queryAll().filter { it.interval > 0 }.forEach {
                    patch(it.uuid, it.name, it.source, 0L)
                }
            }
        }
    }

    internal suspend fun reportAyiDevice() {
        // Only a missing token skips the report; any failure inside is ignored.
        val token = getSharedPreferences("ayi_ai_account", MODE_PRIVATE).getString("token", null)
            ?: return
        runCatching {
            withProfile {
                ReportTelemetryAction(token)(this)
            }
        }
    }

    /**
     * Selects the pinned node in the health-check group. If patchSelector returns false, the pin
     * is removed, so fetchNodes falls back to the group's current node. Nothing happens when
     * either name is blank.
     */
    internal suspend fun rescueDeadDefaultOnce() {
        val prefs = getSharedPreferences("ayi_ai_account", MODE_PRIVATE)
        val pinned = prefs.getString("pinned_node", "") ?: ""
        runCatching {
            withClash { RescueDeadDefaultAction(this@MainActivity, pinned, prefs)(this) }
        }
    }

    internal fun isHkMoCnNode(name: String): Boolean {
        // The Taiwan checks run first, so a name matching both Taiwan and Hong Kong terms is kept.
        if (name.contains("台湾") || name.contains("TW", true) || name.contains("Taiwan", true)) {
            return false
        }
        // Substring matches ignore case, so any name containing "hk" or "mo" in any case counts as
        // a match.
        return name.contains("香港") || name.contains("澳门") ||
            name.contains("HK", true) || name.contains("MO", true)
    }

    // 订阅里夹带的到期/流量提示条目，并非真实节点
    internal fun isServiceNotice(name: String): Boolean {
        // A name counts as a notice if it contains any entry, ignoring case.
        return listOf(
            "已到期", "已过期", "已用完", "耗尽",
            "请联系Ayi", "续费套餐", "补充流量", "订阅到期",
        ).any { name.contains(it, true) }
    }

    internal suspend fun startClash(design: AyiMainDesign) {
        // Checks run in order: revoked, pending sync, managed profile active, profile imported;
        // only then is VPN consent requested.
        if (ServiceStore(this).ayiAccountRevoked) {
            revokeAccount()
            return
        }

        val store = ServiceStore(this)
        if (store.ayiSyncPending) {
            design.showToast("最新线路尚未同步完成，正在重试", ToastDuration.Long)
            pollAccountState(design, true)
            return
        }

        val active = withProfile { queryActive() }

        // 当前激活的不是托管配置时，先重新同步账号
        if (active?.uuid.toString() != store.ayiManagedProfileUuid) {
            pollAccountState(design, false)
            return
        }

        if (active == null || !active.imported) {
            design.showToast("服务还未同步完成", ToastDuration.Long)
            return
        }

        // A null result returns at once. Otherwise the returned intent is shown to the user, and
        // the service start is repeated after RESULT_OK.
        val vpnRequest = startClashService() ?: return

        try {
            val result = startActivityForResult(
                ActivityResultContracts.StartActivityForResult(),
                vpnRequest
            )

            if (result.resultCode == RESULT_OK) {
                startClashService()
            }
        } catch (e: Exception) {
            // Any failure while showing the consent screen ends in this toast.
            design.showToast(R.string.unable_to_start_vpn, ToastDuration.Long)
        }
    }

    suspend fun fetch(design: AyiMainDesign) {
        if (ServiceStore(this).ayiAccountRevoked) {
            revokeAccount()
            return
        }

        // Shows the service as running only when no sync is pending, matching the node list that
        // fetchNodes clears in that case.
        design.setRunning(Remote.broadcasts.clashRunning && !ServiceStore(this).ayiSyncPending)

        val state = runCatching {
            // The mode is updated only when the tunnel query succeeds; on failure the previous
            // mode stays on screen.
            withClash { queryTunnelState() }
        }.getOrNull()
        if (state != null) {
            design.setMode(state.mode)
        }

        val prefs = getSharedPreferences("ayi_ai_account", MODE_PRIVATE)
        val username = prefs.getString("username", "") ?: ""
        design.setAccount(username, formatExpiry(prefs.getString("expires_at", null)))
    }

    suspend fun fetchAccount(token: String): JSONObject = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher; a null response becomes AccountRejectedException.
        AyiApi.account(token) ?: throw AccountRejectedException()
    }

    private suspend fun fetchProfileDigest(token: String, revision: String): String =
        withContext(Dispatchers.IO) {
            // Exceptions reach the caller, which wraps this call in runCatching.
            AyiApi.profileDigest(token, revision)
        }

    suspend fun fetchNodes(design: AyiMainDesign) {
        lastNodeSnapshotAt = SystemClock.elapsedRealtime()

        val store = ServiceStore(this)
        if (store.ayiSyncPending) {
            design.setNodes("", "", emptyList(), "")
            // Shows the store's sync error, or a default message when it is blank.
            design.setNodeMessage(store.ayiSyncError.ifBlank { "正在同步后台最新分配…" })
            return
        }

        val pinned = getSharedPreferences("ayi_ai_account", MODE_PRIVATE)
            .getString("pinned_node", "") ?: ""

        try {
            val snapshot = fetchNodes(pinned)

            if (snapshot == null) {
                nodeHealthCheckGroup = ""
                design.setNodeMessage("当前没有可选择的节点")
                return
            }

            nodeHealthCheckGroup = snapshot.testGroup
            design.setNodes(snapshot.group, snapshot.selected, snapshot.nodes, snapshot.activeNode)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure, for example while the service is not running, keeps the previous list
            // and only changes the message.
            design.setNodeMessage("开启加速后自动测速并固定当前地区")
        }
    }

    /**
     * Marks the store revoked first, so fetch and startClash call back here on their next run. It
     * then stops the service, clears the token and profile, and replaces the task with
     * AccountActivity.
     */
    suspend fun revokeAccount() {
        ServiceStore(this).ayiAccountRevoked = true
        ServiceStore(this).ayiAccountToken = ""

        if (Remote.broadcasts.clashRunning) {
            stopClashService()
        }

        getSharedPreferences("ayi_ai_account", MODE_PRIVATE).edit()
            .remove("token")
            .putBoolean("last_active", false)
            .apply()

        runCatching {
            withProfile {
                revokeAccountDeleteProfiles(this)
            }
        }

        startActivity(
            Intent(this, AccountActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    suspend fun stageInlineProfileIfAvailable(token: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Failures come back inside the Result instead of being thrown.
            runCatching {
                AyiApi.stageInlineProfile(this@MainActivity, token)
            }
        }

    suspend fun triggerAutoSpeedTest(design: AyiMainDesign, manual: Boolean, group: String) {
        // Tests need a running service and no pending sync; automatic callers are refused
        // silently.
        if (!Remote.broadcasts.clashRunning || ServiceStore(this).ayiSyncPending) {
            if (manual) {
                design.showToast("请先开启加速后再测速", ToastDuration.Short)
            }
            return
        }

        val now = SystemClock.elapsedRealtime()
        // 12 秒内不重复测速
        if (nodeTestInFlight || (lastNodeTestAt != 0L && now - lastNodeTestAt < 12000L)) {
            if (manual) {
                design.showToast("测速进行中或刚刚完成，请稍后再试", ToastDuration.Short)
            }
            return
        }

        // Both fields are set before launch, so any call made before the test finishes is refused.
        nodeTestInFlight = true
        lastNodeTestAt = now
        design.setNodeMessage("正在极速检测真实 AI 延迟…")

        launch(block = triggerAutoSpeedTestBlock(design, manual, group))
    }

    private suspend fun fetchNodes(pinnedNode: String): NodeSnapshot? {
        return withClash {
            val global = queryTunnelState().mode == TunnelState.Mode.Global

            // The sequence queries groups lazily, so no group after the first Selector with
            // proxies is queried; when nothing matches, fetchNodes returns null.
            val (groupName, group) = queryProxyGroupNames(uiStore.proxyExcludeNotSelectable)
                .sortedWith(GroupOrderComparator(global))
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
    }

    private fun triggerAutoSpeedTestBlock(
        design: AyiMainDesign,
        manual: Boolean,
        groupHint: String,
    ): suspend CoroutineScope.() -> Unit = {
        // Keeps refreshing the node list while the health check is running
        val animJob = launch {
            while (isActive) {
                delay(950)
                runCatching { fetchNodes(design) }
            }
        }
        try {
            try {
                // Falls back from the configured group to the hint, then to a fixed group name.
                val group = nodeHealthCheckGroup.ifBlank { groupHint }.ifBlank { "🚀 节点选择" }
                withClash { triggerAutoSpeedTestHealthCheck(this, group) }
                rescueDeadDefaultOnce()
                fetchNodes(design)
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                // Other failures are silent unless the run was manual.
                if (manual) {
                    design.setNodeMessage("本次测速未完成，现有固定连接保持不变")
                }
            }
        } finally {
            // Stops the polling loop.
            animJob.cancel()
            nodeTestInFlight = false
        }
    }
}
