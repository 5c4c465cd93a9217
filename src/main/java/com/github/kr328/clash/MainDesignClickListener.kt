/*
 * Click listener keyed by an int: 1 opens page 1, 0 toggles the connection, and any other value
 * queues a logout.
 */
package com.github.kr328.clash

import android.view.View

internal class MainDesignClickListener(
    private val design: AyiMainDesign,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            1 -> design.showPage(1, true)
            // A broken route sends the user to support instead of toggling the connection.
            0 -> if (design.routeBroken) design.showContact() else design.requests.trySend(AyiMainDesign.Request.ToggleStatus)
            else -> design.requests.trySend(AyiMainDesign.Request.Logout)
        }
    }
}
