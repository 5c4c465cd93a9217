/*
 * Builds the bodies of three sheets for the main design: contact, usage guide and membership
 * top-up. Each content class is a function that receives a LinearLayout from design.sheet and
 * appends labels, images and buttons to it, in the order they appear on screen. The views come
 * from the design's label, lp, round, helpRow and actionButton helpers and its colour fields.
 * Buttons either run CopyContactAction or pass a numeric action id to MainDesignAction, which
 * opens WeChat or the contact sheet. Image heights are capped both by a dp limit and by a share of
 * the screen height, so the sheets fit short displays.
 */
package com.github.kr328.clash

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import online.ayi.ai.R

// Copies the support WeChat ID and confirms it with a toast.
private fun copyWeChatId(layout: LinearLayout) {
    // getSystemService may return null; the ?. call then skips the copy, and the toast below is
    // still shown.
    val clipboard = layout.context.getSystemService(ClipboardManager::class.java)
    // The first argument is the clip's label and the second is the text placed on the clipboard.
    clipboard?.setPrimaryClip(ClipData.newPlainText("微信号", "SupportDesk01"))
    Toast.makeText(layout.context, "已复制 SupportDesk01，可微信搜索。", Toast.LENGTH_SHORT).show()
}

/**
 * Content of the contact sheet.
 */
internal class ContactSheetContent(private val design: AyiMainDesign) : (LinearLayout) -> Unit {
    /**
     * Views are added top to bottom: intro label, QR image, hint, then a two-button row.
     */
    override fun invoke(content: LinearLayout) {
        content.addView(
            design.label("微信号 SupportDesk01 · 支持线路更换、续费与 GPT 会员开通。", 11f, design.muted, false),
            design.lp(bottom = 12),
        )
        // The height limit is the smaller of 270dp and 34% of the screen height. For example, at
        // density 3 on a screen 2000px tall, 810px against 680px gives 680px.
        val qrMax = design.dipToPx(270).coerceAtMost((content.context.resources.displayMetrics.heightPixels * 0.34f).toInt())
        val qr = ImageView(content.context).apply {
            setImageResource(R.drawable.ayi_wechat_qr)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = design.round(Color.WHITE, 18, null)
            setPadding(design.dipToPx(10), design.dipToPx(10), design.dipToPx(10), design.dipToPx(10))
        }
        // FIT_CENTER keeps the QR's aspect ratio inside this fixed-height box.
        content.addView(qr, design.lp(height = qrMax, bottom = 10))
        content.addView(design.label("长按或截图微信扫码  ·  微信号 SupportDesk01", 10.5f, design.accent, true).apply {
            gravity = Gravity.CENTER
        }, design.lp(bottom = 12))
        val row = LinearLayout(content.context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Each button has zero width and weight 1, so the two split the row evenly. The 5dp
            // margin on each side of the gap makes a 10dp space between them.
            addView(design.actionButton("复制微信号", false, CopyContactAction(content, 0)),
                LinearLayout.LayoutParams(0, design.dipToPx(46), 1f).apply { marginEnd = design.dipToPx(5) })
            addView(design.actionButton("打开微信", true, MainDesignAction(design, 18)),
                LinearLayout.LayoutParams(0, design.dipToPx(46), 1f).apply { marginStart = design.dipToPx(5) })
        }
        content.addView(row)
    }
}

/**
 * Content of the usage guide sheet.
 */
internal class UsageGuideSheetContent(private val design: AyiMainDesign) : (LinearLayout) -> Unit {
    /**
     * Three numbered help rows are followed by a support button; the number strings are display
     * text only.
     */
    override fun invoke(content: LinearLayout) {
        content.addView(design.label("专为 AI 与日常办公打造，按下方建议操作最稳妥：", 11f, design.muted, false),
            design.lp(bottom = 8))
        content.addView(design.helpRow("1", "AI 账号防封号选区（重要）", "用 ChatGPT / Claude 请选绿色延迟的【美国 / 日本 / 新加坡 / 台湾】节点并长期固定，切勿频繁切换国家地区。"))
        content.addView(design.helpRow("2", "智能分流 vs 全局加速", "日常保持「智能分流」即可：微信、抖音、网银走国内直连不卡顿，海外与 AI 自动走高速专线；仅个别冷门海外软件连不上时临时开「全局加速」。"))
        content.addView(design.helpRow("3", "自动测速与换线售后", "连接后自动检测真实延迟（绿色 ms 越小越快，「超时」代表维护中）；如需换线或续费请联系微信 SupportDesk01。"))
        // Action 20 has no case of its own in MainDesignAction, so it falls to the else branch,
        // which opens the contact sheet.
        content.addView(design.actionButton("联系专属客服（SupportDesk01）", true, MainDesignAction(design, 20)),
            design.lp(height = design.dipToPx(46), top = 10))
    }
}

/**
 * Content of the membership top-up sheet.
 */
internal class MembershipSheetContent(private val design: AyiMainDesign) : (LinearLayout) -> Unit {
    /**
     * Layout order is tagline, four-column price strip, supported-membership box, scrollable
     * poster, then the copy and open buttons.
     */
    override fun invoke(content: LinearLayout) {
        content.addView(design.label("正规美卡官方直充 · 支持老号续订与独享成品号", 11.5f, design.inkSoft, false),
            design.lp(bottom = 8))
        // Pricing strip.
        val priceBlock = LinearLayout(content.context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(design.dipToPx(10), design.dipToPx(8), design.dipToPx(10), design.dipToPx(8))
            background = design.round(Color.rgb(241, 246, 255), 14, design.accentLine)
        }
        // Each pair of tier label and price becomes one equal-weight column in the strip.
        listOf(
            "Plus" to "¥158",
            "Pro \$100" to "¥788",
            "Pro \$200" to "¥1388",
            "Pro \$500" to "¥3638",
        ).forEachIndexed { index, (label, price) ->
            val cell = LinearLayout(content.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(design.label(label, 9.5f, design.muted, true))
                addView(design.label(price, 12f, design.accent, true), design.lp(top = 2))
            }
            priceBlock.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Dividers go only between columns. With four entries, indexes 0 to 2 each get one,
            // giving three dividers and none after the last price. Adding a tier means changing
            // this 3.
            if (index < 3) priceBlock.addView(View(content.context).apply {
                setBackgroundColor(design.line)
            }, LinearLayout.LayoutParams(design.dipToPx(1), design.dipToPx(26)))
        }
        content.addView(priceBlock, design.lp(bottom = 8))
        // Memberships that can be topped up.
        content.addView(LinearLayout(content.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(design.dipToPx(12), design.dipToPx(9), design.dipToPx(12), design.dipToPx(9))
            background = design.round(Color.rgb(248, 250, 254), 13, design.line)
            addView(design.label("✦ 全系 AI 会员均可代充（质保售后）", 10.5f, design.ink, true))
            addView(
                design.label("ChatGPT Plus/Pro · Claude Pro/Max · Gemini Advanced · Grok · Cursor Pro · Midjourney",
                    9.8f, design.inkSoft, false), design.lp(top = 3),
            )
        }, design.lp(bottom = 10))
        // Scrollable membership poster.
        val posterMax = (content.context.resources.displayMetrics.heightPixels * 0.42f).toInt()
            .coerceAtMost(design.dipToPx(390))
        // The scroll bar is hidden; the poster scrolls when it is taller than the capped height
        // set below.
        val scroll = ScrollView(content.context).apply { isVerticalScrollBarEnabled = false }
        val poster = ImageView(content.context).apply {
            setImageResource(R.drawable.ayi_gpt_poster)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = design.round(Color.WHITE, 14, design.line)
            // Clips the poster to its background's outline, so the image corners follow the
            // rounded shape.
            clipToOutline = true
        }
        // WRAP_CONTENT height lets the ImageView take the poster's full scaled height inside the
        // ScrollView, and that extra height is what scrolls.
        scroll.addView(poster, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // posterMax is the smaller of 42% of the screen height and 390dp. For example, a screen
        // 2000px tall at density 3 gives 840 against 1170, so 840px.
        content.addView(scroll, design.lp(height = posterMax, bottom = 11))
        // Copy the WeChat ID, or open the contact sheet.
        val wxRow = LinearLayout(content.context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(design.actionButton("复制微信号", false, CopyContactAction(content, 1)),
                LinearLayout.LayoutParams(0, design.dipToPx(46), 1f).apply { marginEnd = design.dipToPx(5) })
            // Action 19 falls to MainDesignAction's else branch, so it opens the contact sheet
            // rather than WeChat itself.
            addView(design.actionButton("扫码 / 打开微信", true, MainDesignAction(design, 19)),
                LinearLayout.LayoutParams(0, design.dipToPx(46), 1f).apply { marginStart = design.dipToPx(5) })
        }
        content.addView(wxRow)
    }
}
