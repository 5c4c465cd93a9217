/*
 * Builds screen designs in code. ProfilesDesign rebuilds a vertical list inside a scroll view from
 * the profiles it is given, and ProfilesActivity reads its requests channel. ProxyDesign adds no
 * views of its own: its root is the given anchor view, which also anchors its popup menu.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import com.github.kr328.clash.ItemClickListener
import com.github.kr328.clash.service.model.Profile

/**
 * The profile list: a row per profile; tapping one asks to edit it.
 */
class ProfilesDesign(context: Context) : Design<ProfilesDesign.Request>(context) {
    sealed class Request {
        data class Edit(val profile: Profile) : Request()
    }

    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    override val root: View = ScrollView(context).apply { addView(list) }

    fun setProfiles(profiles: List<Profile>) {
        // Clearing first means repeated calls replace the rows instead of adding them twice.
        list.removeAllViews()
        profiles.forEach { profile ->
            list.addView(TextView(context).apply {
                // The active profile gets a bullet before its name.
                text = (if (profile.active) "● " else "") + profile.name
                textSize = 16f
                setPadding(32, 24, 32, 24)
                setOnClickListener(ItemClickListener(this@ProfilesDesign, 5, profile))
            })
        }
    }
}

/**
 * The proxy screen's design; its menu button opens the sort and filter menu.
 */
class ProxyDesign(context: Context, anchor: View) : Design<Unit>(context) {
    class Menu(context: Context, anchor: View) {
        val menu = PopupMenu(context, anchor)
    }

    val menu = Menu(context, anchor)
    /**
     * The root is the anchor view that was passed in.
     */
    override val root: View = anchor
}
