/*
 * Maps the service's running flag and the shared routeBroken flag onto the main screen's visuals.
 * It first derives a displayed state, pushes it into the stage, toggle and background views, then
 * picks one of three text and colour schemes for the status pill, titles, toggle bar and stage
 * background. Each call rewrites all of these texts and backgrounds.
 */
package com.github.kr328.clash

import android.graphics.Color
import android.widget.TextView

internal suspend fun AyiMainDesign.applyRunningState(running: Boolean) {
    // A broken route is never shown as connected, even while the service runs.
    val visualRunning = running && !routeBroken
    // The stage is redrawn only when its connected or warning flag actually changes, so repeated
    // calls with the same inputs leave it untouched.
    if (meridianStage.isConnected != visualRunning || meridianStage.warning != routeBroken) {
        meridianStage.isConnected = visualRunning
        meridianStage.warning = routeBroken
        meridianStage.invalidate()
    }
    // Unlike the stage and background, the toggle is updated and invalidated on every call: its
    // target is 1 when shown connected and 0 otherwise, and lastTick is zeroed each time.
    ceramicToggle.target = if (visualRunning) 1f else 0f
    ceramicToggle.warning = routeBroken
    ceramicToggle.lastTick = 0L
    ceramicToggle.invalidate()
    // The background follows the same change-only rule as the stage.
    if (auroraBg.connected != visualRunning || auroraBg.warning != routeBroken) {
        auroraBg.connected = visualRunning
        auroraBg.warning = routeBroken
        auroraBg.invalidate()
    }
    // routeBroken is tested first, so it takes priority over running: running=true with
    // routeBroken=true gives visualRunning=false, and this warning scheme is chosen instead of the
    // idle one.
    if (routeBroken) {
        statusPill.text = "●  需换线"
        statusPill.setTextColor(rose)
        statusPill.background = round(Color.rgb(255, 241, 242), 16, Color.argb(80, 225, 29, 72))
        connectionTitle.text = "专线需要更换"
        connectionSubtitle.text = "会员有效，请联系客服微信 kefu_demo01 免费换线"
        toggleTitle.text = "联系客服免费换线"
        toggleTitle.setTextColor(rose)
        toggleSub.text = "已隔离失效节点，不影响手机正常上网"
        toggleBar.background = gradient(intArrayOf(Color.WHITE, Color.rgb(255, 241, 242)), 18, Color.argb(72, 225, 29, 72))
        meridianStage.background = gradient(intArrayOf(Color.rgb(255, 250, 250), Color.rgb(255, 241, 242)), 20, Color.argb(65, 225, 29, 72))
    } else if (visualRunning) {
        statusPill.text = "●  已保护"
        statusPill.setTextColor(emerald)
        statusPill.background = round(Color.argb(24, 5, 150, 105), 16, Color.argb(72, 5, 150, 105))
        connectionTitle.text = "全球专线已护航"
        connectionSubtitle.text = "单点固定防封号 · 海外与 AI 已极速畅通"
        toggleTitle.text = "全球加密专线已开启"
        toggleTitle.setTextColor(emeraldDeep)
        toggleSub.text = "加密通道稳定运行中 · 轻滑右侧开关可断开"
        toggleBar.background = gradient(intArrayOf(Color.WHITE, Color.rgb(241, 252, 247)), 18, Color.argb(76, 16, 185, 129))
        meridianStage.background = gradient(intArrayOf(Color.rgb(250, 254, 251), Color.rgb(239, 250, 245)), 20, Color.argb(60, 16, 185, 129))
    } else {
        statusPill.text = "●  待连接"
        statusPill.setTextColor(accent)
        statusPill.background = round(Color.argb(22, 37, 99, 235), 16, Color.argb(60, 37, 99, 235))
        connectionTitle.text = "静候开启连接"
        connectionSubtitle.text = "国内软件直连不减速 · 海外与 AI 稳定直达"
        toggleTitle.text = "一键开启全球加密专线"
        toggleTitle.setTextColor(ink)
        toggleSub.text = "轻滑右侧精密开关，海外与 AI 即刻畅通"
        toggleBar.background = gradient(intArrayOf(Color.WHITE, Color.rgb(246, 249, 255)), 18, Color.argb(42, 37, 99, 235))
        meridianStage.background = gradient(intArrayOf(Color.rgb(250, 252, 255), Color.rgb(241, 246, 254)), 20, Color.argb(32, 37, 99, 235))
    }
}
