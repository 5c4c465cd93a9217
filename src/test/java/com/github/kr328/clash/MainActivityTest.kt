package com.github.kr328.clash

import android.app.Application
import android.content.ComponentName
import org.robolectric.RuntimeEnvironment
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.util.withClash
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val design get() = activity.design!!
    private val store get() = ServiceStore(app)

    @Before
    fun setUp() = freshState()

    @After
    fun tearDown() {
        // A test that fails before open never sets the controller, so the lifecycle is only
        // unwound when it exists.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    // Signs in, opens the main screen and waits for the plan's profile to be synced.
    private fun open(prepare: (planserver.PlanServer.Account) -> Unit = {}) {
        signIn(app)
        prepare(plan.accounts.getValue("alice"))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The applied revision is kept as a string, so the plan's number goes through toString;
        // the two flags make the wait also cover a pending sync and a running account check.
        waitFor { store.ayiAppliedRevision == plan.accounts.getValue("alice").revision.toString() && !store.ayiSyncPending && !activity.accountCheckInFlight }
    }

    // Toggles the proxy on and plays the host's part: VPN consent given, the service started.
    private fun startProxy(): ServiceController<TunService> {
        design.requests.trySend(AyiMainDesign.Request.ToggleStatus)
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(activity).nextStartedActivityForResult
        // A null prepare result makes VpnService.prepare report consent as already given, as the
        // host would after the user accepts.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null)
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals(ComponentName(app, TunService::class.java), shadowOf(app).nextStartedService.component)
        // Robolectric only records the started service, so TunService is created here by hand to
        // run its onCreate.
        val service = Robolectric.buildService(TunService::class.java).create()
        // Ready once the node list is filled and at least one node has a measured delay from the
        // core's health check.
        waitFor { design.allNodes.isNotEmpty() && design.allNodes.any { it.delay > 0 } }
        return service
    }

    @Test
    fun accountStateShowsNameAndExpiryAndRemindsBeforeExpiry() {
        // Two days left puts the account inside the window where daysUntilExpiry gives a count, so
        // a reminder dialog is expected.
        open { it.expiresAt = System.currentTimeMillis() + 2L * 24 * 3600 * 1000 }
        waitFor { design.expiryHome.text.startsWith("到期 20") }
        assertEquals("alice", design.usernameHome.text.toString())
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun expiredAccountIsRevokedAndProfilesDeleted() {
        open()
        // The expiry moves into the past only after open, so the sync request is what finds it.
        plan.accounts.getValue("alice").expiresAt = System.currentTimeMillis() - 1000
        design.requests.trySend(AyiMainDesign.Request.SyncProfile)
        waitFor { store.ayiAccountRevoked }
        waitFor { activity.isFinishing }
        assertTrue(runBlocking { ProfileManager(app).queryAll() }.isEmpty())
        assertEquals(AccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun syncAppliesANewRevisionAndRetiresTheOldProfile() {
        open()
        val first = store.ayiManagedProfileUuid
        plan.accounts.getValue("alice").revision = 2
        design.requests.trySend(AyiMainDesign.Request.SyncProfile)
        waitFor { store.ayiAppliedRevision == "2" && !activity.accountCheckInFlight }
        val profiles = runBlocking { ProfileManager(app).queryAll() }
        // The earlier managed profile is gone, and the only one left is the newly applied, active,
        // imported one.
        assertFalse(profiles.any { it.uuid.toString() == first })
        assertEquals(listOf(store.ayiManagedProfileUuid), profiles.map { it.uuid.toString() })
        assertTrue(profiles.single().active && profiles.single().imported)
    }

    @Test
    fun startTestSelectSwitchModeAndStop() {
        open()
        val service = startProxy()
        assertTrue(StatusProvider.serviceRunning)
        waitFor { design.toggleTitle.text == "全球加密专线已开启" }
        // The node on a refused port times out; reachable nodes get a measured delay.
        waitFor { design.allNodes.first { it.name.contains("新加坡") }.delay >= 60000 }
        // The stub core gives 65535 to a node whose connect fails, so 1..59999 means a measured,
        // reachable node.
        assertTrue(design.allNodes.first { it.name.contains("美国") }.delay in 1..59999)

        design.requests.trySend(AyiMainDesign.Request.SelectNode(design.currentGroup, "🇯🇵 日本 01"))
        waitFor { design.selectedNode.text == "🇯🇵 日本 01" }
        // Checks that the selection reached the core's selector group, not only the label.
        assertEquals("🇯🇵 日本 01", runBlocking { withClash { queryProxyGroup("🚀 节点选择", com.github.kr328.clash.core.model.ProxySort.Default) } }.now)

        design.requests.trySend(AyiMainDesign.Request.SetMode(TunnelState.Mode.Global))
        waitFor { design.modeGlobal.currentTextColor == design.inkOnAccent }
        assertEquals(TunnelState.Mode.Global, runBlocking { withClash { queryTunnelState() } }.mode)

        // The stub core reports zero traffic, so the rate settles at 0 B.
        waitFor { design.downRate.text == "0 B" }
        // Telemetry appears on the plan account once the running app has reported usage.
        waitFor { plan.accounts.getValue("alice").telemetry.isNotEmpty() }

        design.requests.trySend(AyiMainDesign.Request.ToggleStatus)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        // stopSelf does not destroy a Robolectric service, so onDestroy is run here before the
        // idle title is expected.
        service.destroy()
        waitFor { design.toggleTitle.text == "一键开启全球加密专线" }
    }

    @Test
    fun singleNodeTestNeedsTheProxy() {
        open()
        design.requests.trySend(AyiMainDesign.Request.TestNode("🇺🇸 美国 01"))
        // With no proxy running, a single-node test is refused with a toast instead of a health
        // check.
        waitFor { ShadowToast.getTextOfLatestToast() == "请先开启加速后再测速单个节点" }
    }

    @Test
    fun pagesSheetsAboutUpdateAndLogout() {
        open()
        plan.latestVersion = "9.0.0"
        design.showPage(2, true)
        design.showContact()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val copy = ArrayList<android.view.View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(copy, "复制微信号", android.view.View.FIND_VIEWS_WITH_TEXT)
        copy.single().performClick()
        val clipboard = app.getSystemService(android.content.ClipboardManager::class.java)!!
        assertEquals("support_demo01", clipboard.primaryClip!!.getItemAt(0).text)
        MainDesignAction(design, 1)()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        MainDesignAction(design, 8)()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        MainDesignAction(design, 17)()
        waitFor { ShadowDialog.getLatestDialog() is android.app.AlertDialog }
        // Its dialog is matched by title, which carries the plan's version 9.0.0.
        MainDesignAction(design, 16)()
        waitFor { shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title == "发现新版本 9.0.0" }
        // freshState does not reset the plan's latest version, so it is set back here for the rest
        // of this test and for later tests.
        plan.latestVersion = "2.11.68"
        design.requests.trySend(AyiMainDesign.Request.OpenNetworkSettings)
        waitFor { shadowOf(activity).peekNextStartedActivity()?.component?.className == NetworkSettingsActivity::class.java.name }
        shadowOf(activity).nextStartedActivity
        design.requests.trySend(AyiMainDesign.Request.Logout)
        waitFor { activity.isFinishing }
        // Logout removes the token from the same preferences that signIn wrote it to.
        assertEquals(null, app.getSharedPreferences("ayi_ai_account", 0).getString("token", null))
    }
}
