/*
 * Stand-in for androidx.core's WindowInsetsCompat and WindowInsetsControllerCompat (an AAR that
 * Maven cannot put on a class path), handed on to the framework's WindowInsets and
 * WindowInsetsController.
 */
package androidx.core.view

import android.graphics.Insets
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

class WindowInsetsCompat private constructor(private val insets: WindowInsets) {
    @Suppress("DEPRECATION")
    fun getInsets(typeMask: Int): Insets =
        if (Build.VERSION.SDK_INT >= 30) insets.getInsets(typeMask)
        else Insets.of(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)

    fun toWindowInsets(): WindowInsets = insets

    object Type {
        @JvmStatic
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }

    companion object {
        @JvmStatic
        fun toWindowInsetsCompat(insets: WindowInsets, view: View?) = WindowInsetsCompat(insets)
    }
}

class WindowInsetsControllerCompat(private val window: Window, private val view: View) {
    /**
     * Below API 30 this does nothing, whereas androidx falls back to the older light status and
     * navigation bar flags from API 23 and 26 on.
     */
    private fun appearance(flag: Int, on: Boolean) {
        if (Build.VERSION.SDK_INT >= 30) window.insetsController?.setSystemBarsAppearance(if (on) flag else 0, flag)
    }

    var isAppearanceLightStatusBars: Boolean = false
        set(value) {
            field = value
            appearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value)
        }

    var isAppearanceLightNavigationBars: Boolean = false
        set(value) {
            field = value
            appearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value)
        }
}
