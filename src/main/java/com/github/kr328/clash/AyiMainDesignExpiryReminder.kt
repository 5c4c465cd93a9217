/*
 * Builds and shows a dialog sheet warning that the service expires in a given number of days. The
 * sheet holds a caption, a card pairing the day count with the expiry text, a note, and two
 * buttons that both dismiss it; the second then calls contactSupport.
 */
package com.github.kr328.clash

import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

internal suspend fun AyiMainDesign.applyExpiryReminder(days: Int, expiry: String) {
    // Holds the sheet so the buttons built inside it can dismiss it.
    lateinit var dialog: Dialog
    dialog = sheet("服务即将到期") {
        addView(label("SERVICE REMINDER", 9f, accent, true).apply {
            letterSpacing = 0.16f
        }, lp(bottom = 12))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = round(cardGlassDeep, 16, accentLine)
            // The count is shown exactly as passed, with no range check: days=3 shows 3 in a 48 by
            // 44 dp box.
            addView(label(days.toString(), 30f, accent, true).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(dp(48), dp(44)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(label("天后到期", 13.5f, ink, true))
                addView(label("有效期至 $expiry", 10.5f, muted, false))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(10)
            })
        }, lp(bottom = 12))
        addView(label("到期前可联系客服续费，当前连接不会中断。", 11.5f, muted, false), lp(bottom = 16))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(actionButton("稍后", false) { dialog.dismiss() }, LinearLayout.LayoutParams(0, dp(46), 1f).apply {
                marginEnd = dp(5)
            })
            addView(actionButton("联系续费", true) {
                // Dismisses first, then calls contactSupport.
                dialog.dismiss(); contactSupport()
            }, LinearLayout.LayoutParams(0, dp(46), 1f).apply {
                marginStart = dp(5)
            })
        })
    }
    // dialog is set only after sheet returns; the button lambdas read it later, on click, so
    // they can reach the finished dialog.
    dialog.show()
}
