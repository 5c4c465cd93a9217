/*
 * Adapts a no-argument function into a view click listener that ignores the clicked view.
 */
package com.github.kr328.clash

import android.view.View

class InvokeClickListener(
    val action: () -> Unit,
    val id: Int,
) : View.OnClickListener {
    // Every id runs the same action.
    override fun onClick(view: View) = action()
}
