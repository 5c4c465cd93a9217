/*
 * Click listener that switches the main design to a fixed page, passing true to showPage.
 */
package com.github.kr328.clash

import android.view.View

// Switches to the given page when clicked
internal class ShowPageClickListener(
    private val design: AyiMainDesign,
    private val page: Int,
) : View.OnClickListener {
    override fun onClick(v: View) = design.showPage(page, true)
}
