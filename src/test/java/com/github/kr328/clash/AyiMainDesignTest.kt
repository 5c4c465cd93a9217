/*
 * Robolectric tests for the main screen design, built on a MainActivity that is created but never
 * started. Each tap clicks a view and then takes at most one request from the design's channel
 * without waiting. Assertions therefore see only what the click sent synchronously. The tests
 * cover the controls' requests, chip filtering, the broken-route dialog, and drawing backgrounds
 * before layout.
 */
package com.github.kr328.clash

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.TunnelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AyiMainDesignTest {
    private val design = AyiMainDesign(Robolectric.buildActivity(MainActivity::class.java).get())

    /**
     * Searches depth first for the first TextView whose text equals the argument, and returns null
     * when none matches.
     */
    private fun find(text: String, view: View = design.rootFrame): TextView? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(text, view.getChildAt(it)) }
        else -> null
    }

    private fun tap(view: View?): AyiMainDesign.Request? {
        view!!.performClick()
        // tryReceive gives null instead of suspending when the click sent no request.
        return design.requests.tryReceive().getOrNull()
    }

    @Test
    fun controlsSendTheirRequests() {
        assertEquals(AyiMainDesign.Request.ToggleStatus, tap(design.toggleBar))
        assertEquals(AyiMainDesign.Request.SetMode(TunnelState.Mode.Global), tap(design.modeGlobal))
        // Depth-first order decides which ⟳ is found. Before any nodes are set it is the refresh
        // control; after applySetNodes the first match becomes the group's test control.
        assertEquals(AyiMainDesign.Request.RefreshNodes, tap(find("⟳")))
        design.applySetNodes("G", "A", listOf(Proxy("A", "A", "Shadowsocks", 0), Proxy("B", "B", "Shadowsocks", 0)), "A")
        // A node row is the parent of its title text, so the click goes to the row. Picking B in
        // group G yields SelectNode("G", "B").
        assertEquals(AyiMainDesign.Request.SelectNode("G", "B"), tap(find("B")?.parent as View))
        assertEquals(AyiMainDesign.Request.TestGroup("G"), tap(find("⟳")))
        listOf(
            "同步最新节点" to AyiMainDesign.Request.SyncProfile, "网络设置" to AyiMainDesign.Request.OpenNetworkSettings,
            "应用设置" to AyiMainDesign.Request.OpenAppSettings, "检查更新" to AyiMainDesign.Request.CheckUpdate,
            "关于" to AyiMainDesign.Request.OpenAbout, "退出登录" to AyiMainDesign.Request.Logout,
        ).forEach { (text, request) -> assertEquals(request, tap(find(text))) }
    }

    @Test
    fun chipsFilterNodesAndBrokenRoutesAskForSupport() {
        design.applySetNodes("G", "A", listOf(Proxy("美国 1", "美国 1", "Shadowsocks", 0), Proxy("日本 1", "日本 1", "Shadowsocks", 0)), "")
        // Tapping the chip that matches the first node's name prefix must leave only that node in
        // the list.
        tap(design.chipViews.first { it.first == "美国" }.second)
        assertEquals("美国", design.activeChip)
        assertTrue(find("日本 1") == null && find("美国 1") != null)

        // A group whose only node carries a renewal notice marks the route broken. The toggle then
        // shows a dialog.
        design.applySetNodes("G", "X", listOf(Proxy("已到期 请续费", "已到期 请续费", "Shadowsocks", 0)), "")
        assertTrue(design.routeBroken)
        tap(design.toggleBar)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun backgroundsDrawBeforeLayout() {
        // Draws on a 4x4 bitmap canvas. The test passes if drawing before any layout pass does not
        // throw.
        val canvas = Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        design.auroraBg.draw(canvas)
        design.meridianStage.draw(canvas)
    }
}
