/*
 * Runs the app's cold start under Robolectric: after freshState, MainActivity is built and driven
 * to resumed, and the test waits for it to finish. It then checks from the activity's shadow that
 * the next started activity is AccountActivity, and builds that activity from the captured intent
 * to print its visible texts.
 */
package com.github.kr328.clash

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command: the plan server stand-in comes up, the launcher activity opens as Android
 * would open it, and the screen it leads to is printed.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Walks the view tree depth-first in child order; the visibility check comes first, so a
     * hidden group drops its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        freshState()
        println("Plan server stand-in at ${plan.endpoint}")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.isFinishing }
        val next = shadowOf(main).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, next.component!!.className)
        val account = Robolectric.buildActivity(AccountActivity::class.java, next).setup().get()
        println("No account is signed in, so the app shows the sign-in screen: " + texts(account.window.decorView))
    }
}
