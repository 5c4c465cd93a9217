package com.github.kr328.clash.design.databinding

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout

/**
 * The age key helper's views: a secret key typed in and the public key derived from it.
 */
class DialogAgeKeyHelperBinding(context: Context) {
    val secretKeyView = EditText(context).apply { hint = "AGE-SECRET-KEY-1…" }
    val publicKeyView = EditText(context).apply { hint = "age1…" }
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(secretKeyView)
        addView(publicKeyView)
    }
}
