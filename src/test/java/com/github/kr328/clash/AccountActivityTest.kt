package com.github.kr328.clash

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.github.kr328.clash.service.store.ServiceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    @Before
    fun setUp() = freshState().also { plan.accounts["alice"] = planserver.PlanServer.Account("alice", "secret") }

    /**
     * Takes the first child of the content view as the form's LinearLayout and lists its children
     * by position. The tests use 1 and 2 as the text fields, 3 as the message, 4 and 5 as buttons,
     * and 6 as refresh, so the layout order is part of what they assume.
     */
    private fun form(activity: AccountActivity) =
        (activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout)
            .let { root -> (0 until root.childCount).map { root.getChildAt(it) } }

    @Test
    fun registerWaitsUnpaidThenRefreshSyncsTheProfileAndOpensTheMainScreen() {
        val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val views = form(activity)
        (views[1] as EditText).setText("bob")
        (views[2] as EditText).setText("secret")
        (views[5] as Button).performClick()
        val refresh = views[6] as Button
        // Refresh becomes visible and enabled only after registration finishes with an unpaid
        // account. Waiting for it first avoids racing the background request.
        waitFor { refresh.visibility == android.view.View.VISIBLE && refresh.isEnabled }
        assertTrue((views[3] as TextView).text.startsWith("账户未开通或已到期"))
        // Once bob is marked paid on the server, the next refresh must sync the profile and finish
        // the activity.
        markPaid(plan.accounts.getValue("bob"))
        refresh.performClick()
        waitFor { activity.isFinishing }
        val store = ServiceStore(activity)
        // The sync must have stored a managed profile uuid and applied revision 1 from the plan
        // server.
        assertTrue(store.ayiManagedProfileUuid.isNotBlank())
        assertEquals("1", store.ayiAppliedRevision)
    }

    @Test
    fun wrongPasswordAndEmptyFormShowTheirMessages() {
        val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val views = form(activity)
        (views[4] as Button).performClick()
        assertEquals("请输入账号和密码", (views[3] as TextView).text.toString())
        (views[1] as EditText).setText("alice")
        (views[2] as EditText).setText("wrong")
        (views[4] as Button).performClick()
        waitFor { (views[3] as TextView).text.toString() == "账号或密码错误" }
    }

    @Test
    fun savedTokenIsRestoredAndARejectedOneFallsBackToTheForm() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // After signIn the saved token is restored, so the activity finishes and starts
        // MainActivity without showing the form.
        signIn(app)
        val restored = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        waitFor { restored.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(restored).nextStartedActivity.component!!.className)

        // commit writes synchronously, so the next activity reads the revoked token.
        app.getSharedPreferences("ayi_ai_account", 0).edit().putString("token", "revoked.token").commit()
        val rejected = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        waitFor { (form(rejected)[3] as TextView).text.toString() == "登录已失效" }
        // After rejection, getPreferences must no longer hold a token.
        assertEquals(null, rejected.getPreferences().getString("token", null))
    }
}
