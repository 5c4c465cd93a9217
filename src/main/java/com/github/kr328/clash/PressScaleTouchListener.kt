/*
 * Gives views a press effect: they shrink slightly on touch down and spring back with an overshoot
 * on release or cancel. Both variants return false, so the touch still reaches the view's own
 * click handling.
 */
package com.github.kr328.clash

import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

class PressScaleTouchListener(
    val id: Int,
) : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (this.id) {
            0 -> {
            // This branch reads the raw action value.
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90L).setInterpolator(DecelerateInterpolator()).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(220L).setInterpolator(OvershootInterpolator(1.6f)).start()
            }
            return false
        }
            else -> {
            // The same codes are read from actionMasked. This variant shrinks to 96% and
            // overshoots more on release.
            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN -> view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90L).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(220L).setInterpolator(OvershootInterpolator(1.8f)).start()
            }
            return false
        }
        }
    }
}
