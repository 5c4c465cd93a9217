/*
 * Adapts a no-argument function into a view click listener that ignores the clicked view.
 */
package com.github.kr328.clash

import android.view.View

class InvokeClickListener(
    val action: () -> Unit,
) : View.OnClickListener {
    override fun onClick(view: View) = action()
}
