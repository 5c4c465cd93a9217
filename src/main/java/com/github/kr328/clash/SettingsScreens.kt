/*
 * Holds the settings screens and the profile list and editor. showSwitches binds check boxes to
 * Boolean property references, so NetworkSettingsActivity and AppSettingsActivity only name each
 * setting and its property. ProfilesActivity fills ProfilesDesign once and then reads its requests
 * for as long as main runs. PropertiesActivity finds a profile by the uuid extra that setUUID
 * writes, fills the fields and patches the profile through withProfile on save.
 */
package com.github.kr328.clash

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.common.util.setUUID
import com.github.kr328.clash.design.ProfilesDesign
import com.github.kr328.clash.design.databinding.DialogAgeKeyHelperBinding
import com.github.kr328.clash.design.dialog.FullScreenDialog
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.util.withProfile
import java.util.UUID
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// A back button over one check box per setting; each box writes its setting when toggled.
private fun Activity.showSwitches(vararg settings: Pair<String, KMutableProperty0<Boolean>>) {
    // Replaces the activity's whole content with a back button followed by one check box per
    // setting.
    setContentView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(Button(context).apply { text = "返回"; setOnClickListener(TargetClickListener(4, this@showSwitches)) })
        settings.forEach { (title, setting) ->
            addView(CheckBox(context).apply {
                text = title
                // The value is read once when the box is built; later changes made elsewhere are
                // not shown.
                isChecked = setting.get()
                // Each toggle sets the property at once, with no separate save step.
                setOnCheckedChangeListener { _, checked -> setting.set(checked) }
            })
        }
    })
}

class NetworkSettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every bound reference below reads and writes this one store instance.
        val store = ServiceStore(this)
        showSwitches(
            "绕过局域网地址" to store::bypassPrivateNetwork,
            "DNS 劫持" to store::dnsHijacking,
            "系统代理" to store::systemProxy,
            "允许应用绕过" to store::allowBypass,
            "启用 IPv6" to store::allowIpv6,
        )
    }
}

class AppSettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showSwitches(
            "VPN 模式" to UiStore(this)::enableVpn,
            "动态通知" to ServiceStore(this)::dynamicNotification,
        )
    }
}

class ProfilesActivity : BaseActivity<ProfilesDesign>() {
    override suspend fun main() {
        val design = ProfilesDesign(this)
        setContentDesign(design)
        // The list is filled once at start and is not reloaded when a profile changes.
        design.setProfiles(withProfile { queryAll() })
        // Reads requests until the channel closes or the scope is cancelled; Edit is the only
        // request handled.
        for (request in design.requests) {
            when (request) {
                is ProfilesDesign.Request.Edit -> ItemClickListener(this, 4, request.profile.uuid).onClick(design.root)
            }
        }
    }
}

/**
 * Edits a profile's name and source, with the age key helper beside it.
 */
class PropertiesActivity : Activity(), CoroutineScope by MainScope() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uuid = UUID.fromString(intent.getStringExtra("uuid"))
        val name = EditText(this)
        val source = EditText(this)
        val save = Button(this).apply { text = "保存" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply { text = "返回"; setOnClickListener(TargetClickListener(4, this@PropertiesActivity)) })
            addView(name)
            addView(source)
            addView(save)
            addView(Button(context).apply { text = "age 密钥助手"; setOnClickListener { showAgeKeyHelper() } })
        })
        launch {
            // If no profile has this uuid, the screen closes.
            val profile = withProfile { queryAll().firstOrNull { it.uuid == uuid } } ?: return@launch finish()
            name.setText(profile.name)
            source.setText(profile.source)
            // The save handler is attached only after the profile loads, so earlier taps do
            // nothing; the interval is kept as it was.
            save.setOnClickListener { view ->
                this@PropertiesActivity.launch {
                    // runCatching stops a failed patch from crashing the screen; success closes
                    // the screen and failure passes the message, or a default, on.
                    runCatching { withProfile { patch(uuid, name.text.toString(), source.text.toString(), profile.interval) } }
                        .onSuccess { finish() }
                        .onFailure { TargetClickListener(5, it.message ?: "保存失败").onClick(view) }
                }
            }
        }
    }

    private fun showAgeKeyHelper() {
        // A new dialog and binding are built on each call.
        val dialog = FullScreenDialog(this)
        val binding = DialogAgeKeyHelperBinding(this)
        binding.root.addView(Button(this).apply { text = "生成公钥"; setOnClickListener(TargetClickListener(2, binding)) })
        binding.root.addView(Button(this).apply { text = "关闭"; setOnClickListener(TargetClickListener(1, dialog)) })
        dialog.setContentView(binding.root)
        dialog.show()
    }

    override fun onDestroy() {
        // Cancelling the scope stops a pending load or save from touching views after destroy.
        cancel()
        super.onDestroy()
    }
}
