/*
 * Copies a fixed contact handle to the clipboard as a labelled plain-text clip, then confirms with
 * a short toast.
 */
package com.github.kr328.clash

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.LinearLayout
import android.widget.Toast

class CopyContactAction(
    val layout: LinearLayout,
    val id: Int,
) : () -> Unit {
    override fun invoke() {
        val clipboard = layout.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("客服微信", "support_demo01"))
        // Only the toast wording depends on the id: 0 gets the shorter text and any other id gets
        // the longer one, while the clip is the same.
        when (id) {
            0 -> Toast.makeText(layout.context, "已复制 support_demo01", Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(layout.context, "已复制微信号 support_demo01", Toast.LENGTH_SHORT).show()
        }
    }
}
