/*
 * Sizes a dialog's window as it is shown: the width is fitted to the screen, the height follows
 * the content, and the dim behind it is lighter.
 */
package com.github.kr328.clash

import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewGroup

class DialogSizeOnShowListener(
    val design: AyiMainDesign,
    val dialog: Dialog,
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        // 91% of the screen width, but no wider than 440dp
        val width = Math.min(
            (design.context.resources.displayMetrics.widthPixels * 0.91f).toInt(),
            design.dp(440)
        )
        // For example, a screen 1080 px wide gives 982 px, unless 440dp comes out smaller.
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setDimAmount(0.38f)
    }
}
