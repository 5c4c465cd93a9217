/*
 * Stand-in for androidx.appcompat's AlertDialog (an AAR that Maven cannot put on a class path),
 * handed on to the framework's AlertDialog.
 */
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface

class AlertDialog(val dialog: android.app.AlertDialog) {
    class Builder(context: Context) {
        private val builder = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence) = apply { builder.setTitle(title) }
        fun setMessage(message: CharSequence) = apply { builder.setMessage(message) }
        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { builder.setPositiveButton(text, listener) }
        fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { builder.setNegativeButton(text, listener) }
        fun show() = AlertDialog(builder.show())
    }
}
