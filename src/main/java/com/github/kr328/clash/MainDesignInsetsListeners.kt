/*
 * Two window-insets listeners that work out padding values and pass them to a callback instead of
 * applying them. BarInsetsListener reports the top and bottom bar heights in pixels.
 * SurfaceInsetsListener reports system bar insets as start, top, end and bottom, widened on wide
 * landscape displays. Both pass the insets on rather than consuming them.
 */
package com.github.kr328.clash

import android.os.Build
import android.view.View
import android.view.WindowInsets

import androidx.core.view.WindowInsetsCompat

import com.github.kr328.clash.design.ui.Insets

import online.ayi.ai.R

/**
 * Reports the status bar (with cutout) height and the navigation bar height.
 */
internal class BarInsetsListener(
    private val callback: (Int, Int) -> Unit,
) : View.OnApplyWindowInsetsListener {
    @Suppress("DEPRECATION")
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        // On API 30 and later, insets are read ignoring visibility, so a hidden bar still reports
        // its height; older releases use the deprecated systemWindowInset values.
        val top = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout()).top
        } else insets.systemWindowInsetTop
        val bottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom
        } else insets.systemWindowInsetBottom
        callback(top, bottom)
        return insets
    }
}

/**
 * Reports the system bar insets, widened on landscape screens so content stays centred.
 */
internal class SurfaceInsetsListener(
    private val callback: (Insets) -> Unit,
) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        val compat = WindowInsetsCompat.toWindowInsetsCompat(insets, null)
        val raw = compat.getInsets(WindowInsetsCompat.Type.systemBars())
        // In right-to-left layouts, left and right are swapped, so Insets holds start and end
        // rather than physical sides.
        val ui = if (view.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
            Insets(raw.left, raw.top, raw.right, raw.bottom)
        } else {
            Insets(raw.right, raw.top, raw.left, raw.bottom)
        }
        val ideal = view.context.resources.getDimensionPixelSize(R.dimen.surface_landscape_min_width)
        val physical = view.context.resources.displayMetrics
        val width = physical.widthPixels
        val shortEdge = physical.heightPixels
        // Widening applies only when the display is wider than it is tall and also wider than the
        // surface_landscape_min_width dimension.
        val landscape = if (width > shortEdge && width > ideal) {
            val content = if (shortEdge > ideal) shortEdge else ideal
            val side = width - (if (width > content) content else width)
            // Half of the leftover width goes to each side, but never less than the existing bar
            // insets. For example, with an ideal width of 600px, a 2400 by 1080 display gives
            // content 1080, side 1320 and shared 660. Start and end both become 660 unless a bar
            // inset is larger.
            val shared = ((side.coerceAtLeast(ui.start + ui.end)) / 2)
            Insets(
                shared.coerceAtLeast(ui.start),
                ui.top,
                shared.coerceAtLeast(ui.end),
                ui.bottom,
            )
        } else ui
        callback(landscape)
        return compat.toWindowInsets()
    }
}
