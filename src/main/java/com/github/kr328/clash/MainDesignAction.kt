/*
 * Maps an integer action id to one of the main design's responses: showing the contact, opening a
 * sheet, switching page, launching WeChat, or queuing a Request on design.requests. Several ids
 * share one result. Any id not listed, such as 19 and 20 from the sheets, falls through to
 * showContact. Requests go out with trySend, and its result is not checked here.
 */
package com.github.kr328.clash

import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.github.kr328.clash.core.model.TunnelState

/**
 * Button actions of the main design, selected by action id.
 */
internal class MainDesignAction(private val design: AyiMainDesign, private val action: Int) : () -> Unit {
    override fun invoke() {
        when (action) {
            0, 6, 7, 14 -> design.showContact()
            // A new content object is built on each click, so the sheet's views are rebuilt every
            // time it opens.
            1, 9 -> design.sheet("一分钟使用与防封号说明", UsageGuideSheetContent(design)).show()
            2, 10 -> design.requests.trySend(AyiMainDesign.Request.SyncProfile)
            3 -> design.requests.trySend(AyiMainDesign.Request.SetMode(TunnelState.Mode.Rule))
            4 -> design.requests.trySend(AyiMainDesign.Request.SetMode(TunnelState.Mode.Global))
            5 -> design.showPage(1, true)
            8, 15 -> design.sheet("AI 会员官方代充", MembershipSheetContent(design)).show()
            // If there is a current group name, that group is tested; a blank name falls back to
            // refreshing the node list.
            11 -> if (design.currentGroup.isNotBlank()) design.requests.trySend(AyiMainDesign.Request.TestGroup(design.currentGroup))
                  else design.requests.trySend(AyiMainDesign.Request.RefreshNodes)
            12 -> design.requests.trySend(AyiMainDesign.Request.OpenNetworkSettings)
            13 -> design.requests.trySend(AyiMainDesign.Request.OpenAppSettings)
            16 -> design.requests.trySend(AyiMainDesign.Request.CheckUpdate)
            17 -> design.requests.trySend(AyiMainDesign.Request.OpenAbout)
            // runCatching catches any exception from startActivity, such as when no app handles
            // the weixin scheme. FLAG_ACTIVITY_NEW_TASK lets the call start the activity from a
            // non-activity context.
            18 -> runCatching {
                design.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("weixin://")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { Toast.makeText(design.context, "请打开微信搜索 SupportDesk01", Toast.LENGTH_LONG).show() }
            else -> design.showContact()
        }
    }
}
