/*
 * Dispatches a view click to one of several actions chosen by an integer id, casting the stored
 * target to the type that action needs. The actions are closing a dialog, filling in a public key
 * from a typed secret, showing a popup menu, going back, showing an error dialog, or calling a
 * stored callback. A target whose type does not match its id throws a ClassCastException when
 * clicked.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.design.ProxyDesign
import com.github.kr328.clash.design.databinding.DialogAgeKeyHelperBinding
import com.github.kr328.clash.design.dialog.FullScreenDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import online.ayi.ai.R

class TargetClickListener(
    val id: Int,
    val target: Any,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.id) {
            0 -> (this.target as Dialog).dismiss()
            1 -> (this.target as FullScreenDialog).dismiss()
            2 -> {
            val binding = this.target as DialogAgeKeyHelperBinding
            val secret = binding.secretKeyView.text?.toString().orEmpty()
            // The native call yields a JSON array of strings or null. Null or an empty array
            // leaves the public key field blank, and only the first key is ever shown.
            val keys = Bridge.nativeToPublicKeys(secret)
                ?.let { Json.decodeFromString(ListSerializer(String.serializer()), it) }
                .orEmpty()
            binding.publicKeyView.setText(keys.firstOrNull().orEmpty())
        }
            // Shows the proxy popup menu; it fails when the menu has no anchor view.
            3 -> (this.target as ProxyDesign).menu.menu.show()
            4 -> (this.target as Activity).onBackPressed()
            5 -> MaterialAlertDialogBuilder(view.context)
            .setTitle(R.string.error)
            .setMessage(this.target as String)
            .setCancelable(true)
            .setPositiveButton(android.R.string.ok, null)
            .show()
            // Passes the opposite of the view's current selected state, so the callback receives
            // the state the view would switch to.
            6 -> (this.target as (Boolean) -> Unit).invoke(!view.isSelected)
            else -> (this.target as () -> Unit).invoke()
        }
    }
}
