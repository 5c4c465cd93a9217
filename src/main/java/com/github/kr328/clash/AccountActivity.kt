/*
 * Builds a sign-in form in code and turns a saved token into an activated plan before opening the
 * main screen. On start, a non-blank token in the private preferences is handed to
 * onCreateRestore, and the buttons call submitForm. restore calls the account endpoint and passes
 * the user object to activate. activate reads the token back from preferences, so it must be saved
 * before activate is called. The preference keys token, expires_at and last_active are the shared
 * state, and showBusy is the one place the buttons and status line are changed.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.github.kr328.clash.service.store.ServiceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Signs in to or registers a plan account, then syncs the plan's profile and opens the main
 * screen. A saved token is checked again on start.
 */
class AccountActivity : Activity(), CoroutineScope by MainScope() {
    /**
     * restore catches this apart from other exceptions: it deletes the saved token and hides
     * refresh, while any other failure keeps the token and shows refresh.
     */
    class AccountRejectedException(message: String) : IllegalStateException(message)

    val endpoint = "https://plan.service.example"

    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var status: TextView
    /**
     * Holds only login and register, so showBusy never touches refresh; restore sets refresh's
     * enabled state and label itself.
     */
    private lateinit var buttons: List<Button>
    private lateinit var refresh: Button

    /**
     * One private file holds token, expires_at and last_active; AccountPlanExpiry reads expires_at
     * from the same file name.
     */
    fun getPreferences(): SharedPreferences = getSharedPreferences("ayi_ai_account", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        username = EditText(this).apply { hint = "账号"; setSingleLine() }
        password = EditText(this).apply {
            hint = "密码"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        status = TextView(this).apply { textSize = 12f }
        val login = Button(this).apply { text = "登录" }
        val register = Button(this).apply { text = "注册" }
        // Stays hidden until activate or restore hits a failure where trying again makes sense.
        refresh = Button(this).apply { text = "刷新账户状态"; visibility = View.GONE }
        refresh.setOnClickListener(ItemClickListener(this, 1, refresh))
        login.setOnClickListener { submitForm(false) }
        register.setOnClickListener { submitForm(true) }
        buttons = listOf(login, register)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(48, 48, 48, 48)
            addView(TextView(context).apply { text = "Ayi AI"; textSize = 24f; setTextColor(Color.rgb(15, 23, 42)) })
            listOf(username, password, status, login, register, refresh).forEach { addView(it) }
        })
        val token = getPreferences().getString("token", null)
        if (!token.isNullOrBlank()) launch { onCreateRestore(token) }
    }

    override fun onDestroy() {
        // Cancelling the scope stops coroutines launched here, such as a restore in progress, so
        // they no longer update views after destroy.
        cancel()
        super.onDestroy()
    }

    private fun submitForm(register: Boolean) {
        // Only the account is trimmed, so spaces inside or around a password are kept.
        val user = username.text.toString().trim()
        val pass = password.text.toString()
        // An empty field shows an error without disabling the buttons, so the user can correct it
        // and submit again.
        if (user.isEmpty() || pass.isEmpty()) {
            showBusy(false, "请输入账号和密码", true)
            return
        }
        showBusy(true, if (register) "正在注册…" else "正在登录…", false)
        launch { submit(register, user, pass) }
    }

    fun showBusy(busy: Boolean, message: String, error: Boolean) {
        buttons.forEach { it.isEnabled = !busy }
        status.text = message
        // Error text is drawn red and progress text grey.
        status.setTextColor(if (error) Color.rgb(225, 29, 72) else Color.rgb(100, 116, 139))
    }

    // Saves the plan's state for the signed-in account, syncs its profile and opens the main screen.
    suspend fun activate(user: JSONObject, inlineYaml: String) {
        // Without a saved token this returns silently and nothing on screen changes.
        val token = getPreferences().getString("token", null) ?: return
        val expiresAt = user.optString("expiresAt", "")
        // The expiry is saved before the status check, so an inactive account's date is still
        // stored; a missing key saves "".
        getPreferences().edit().putString("expires_at", expiresAt).apply()
        // A missing status counts as "pending", so anything but exactly "active" stops here and
        // shows refresh.
        if (user.optString("status", "pending") != "active") {
            showBusy(false, "账户未开通或已到期（${MainActivity.formatExpiry(expiresAt)}），请联系客服", true)
            refresh.visibility = View.VISIBLE
            return
        }
        showBusy(true, "正在同步专属线路…", false)
        if (inlineYaml.isNotBlank()) writeInlineYaml(this, inlineYaml)
        val store = ServiceStore(this)
        // The service store gets the token and a cleared revoked flag before the profile sync
        // runs.
        store.ayiAccountToken = token
        store.ayiAccountRevoked = false
        val revision = user.optString("revision")
        // Only a sync failure is caught here; exceptions from the digest or telemetry steps reach
        // the caller, which restore catches.
        try {
            activateSyncProfile(token, revision, user.optString("profileUrl"))
        } catch (e: Exception) {
            showBusy(false, e.message ?: "线路同步未完成，请稍后重试", true)
            refresh.visibility = View.VISIBLE
            return
        }
        activateFetchDigest(token, revision)
        activateReportTelemetry(token)
        getPreferences().edit().putBoolean("last_active", true).apply()
        // NEW_TASK with CLEAR_TASK leaves no earlier screen behind, so back does not return to
        // this form.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    suspend fun restore(token: String) {
        showBusy(true, "正在恢复登录…", false)
        try {
            // With inline=1 the reply can carry the profile YAML; a missing inlineProfileYaml
            // becomes "", which activate skips.
            val json = api("/api/app/me?inline=1", token = token)
            activate(json.getJSONObject("user"), json.optString("inlineProfileYaml", ""))
        } catch (e: AccountRejectedException) {
            getPreferences().edit().remove("token").apply()
            refresh.visibility = View.GONE
            // A blank message falls back to the default text, because ifBlank turns it into null.
            showBusy(false, e.message?.ifBlank { null } ?: "登录已失效，请重新登录", true)
        } catch (e: Exception) {
            refresh.visibility = View.VISIBLE
            showBusy(false, e.message ?: "操作失败，请稍后重试", true)
        }
        // Runs after either catch and after an activate that returned early, so refresh is usable
        // again in every one of those cases.
        refresh.isEnabled = true
        refresh.text = "刷新账户状态"
    }

    suspend fun refreshAccountState(token: String) = showAccountStateRestore(token)
}
