/*
 * Routes a click on a list item or control to one of many actions chosen by an integer id. The
 * owner and the item are cast to the types each action expects. Most branches send a request into
 * a design's channel or call back into an adapter or activity. The chip branch also restyles every
 * chip and re-renders the node list. An owner or item of the wrong type throws when clicked.
 */
package com.github.kr328.clash

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.common.util.setUUID
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.design.ProfilesDesign
import com.github.kr328.clash.design.adapter.EditableTextMapAdapter
import com.github.kr328.clash.design.adapter.LogFileAdapter
import com.github.kr328.clash.design.adapter.LogMessageAdapter
import com.github.kr328.clash.design.adapter.ProfileProviderAdapter
import com.github.kr328.clash.design.adapter.ProxyAdapter
import com.github.kr328.clash.design.component.ProxyViewState
import com.github.kr328.clash.design.model.LogFile
import com.github.kr328.clash.design.model.ProfileProvider
import com.github.kr328.clash.service.model.Profile
import kotlinx.coroutines.launch
import java.util.UUID

class ItemClickListener(
    val owner: Any,
    val id: Int,
    val item: Any,
) : View.OnClickListener {

    /**
     * Shorthand for the main design's refresh control: it uses id 2, with the design as owner and
     * the text view as item.
     */
    constructor(view: TextView, design: AyiMainDesign) : this(design, 2, view)

    override fun onClick(view: View) {
        when (this.id) {
            0 -> (owner as AyiMainDesign).requests.trySend(AyiMainDesign.Request.TestNode((item as Proxy).name))
            1 -> {
                val activity = owner as AccountActivity
                // A missing or blank stored token leaves the button untouched, and no refresh
                // starts.
                val token = activity.getPreferences().getString("token", null)
                if (token != null && token.isNotBlank()) {
                    val button = item as Button
                    // The button is disabled and relabelled before the coroutine launches, so
                    // further taps do nothing until something re-enables it.
                    button.isEnabled = false
                    button.text = "正在刷新…"
                    activity.launch {
                        activity.refreshAccountState(token)
                    }
                }
            }
            2 -> {
                (item as TextView).animate().rotationBy(360.0f).setDuration(650L).start()
                val design = owner as AyiMainDesign
                // Tests only the current group when one is set. A blank group falls back to
                // refreshing all nodes.
                design.requests.trySend(
                    if (design.currentGroup.isNotBlank()) AyiMainDesign.Request.TestGroup(design.currentGroup)
                    else AyiMainDesign.Request.RefreshNodes
                )
            }
            3 -> {
                val design = owner as AyiMainDesign
                // The chip is stored before the loop, so the active check below and the later
                // render both see the new selection.
                design.activeChip = item as String
                // Every chip is restyled, not just the tapped one, so the previously active chip
                // drops back to the muted style.
                for (pair in design.chipViews) {
                    val chipView = pair.second
                    val active = pair.first == design.activeChip
                    chipView.setTextColor(if (active) design.inkOnAccent else design.muted)
                    val drawable: GradientDrawable = if (active) {
                        design.gradient(intArrayOf(design.blueHi, design.cyan), 12, null)
                    } else {
                        design.round(design.cardGlass, 12, design.line)
                    }
                    chipView.background = drawable
                }
                design.renderNodes()
            }
            4 -> {
                val intent = PropertiesActivity::class.intent
                // The UUID travels inside the intent so the properties screen knows which profile
                // to open.
                intent.setUUID(item as UUID)
                (owner as ProfilesActivity).startActivity(intent)
            }
            5 -> (owner as ProfilesDesign).requests.trySend(ProfilesDesign.Request.Edit(item as Profile))
            6 -> {
                val adapter = owner as LogMessageAdapter
                @Suppress("UNCHECKED_CAST")
                val copy = adapter.copy as ArrayList<Any?>
                // The position is looked up at click time rather than stored, so earlier removals
                // cannot point it at the wrong row. An item that is already gone is ignored.
                val index = copy.indexOf(item)
                if (index >= 0) {
                    copy.removeAt(index)
                    adapter.notifyItemRemoved(index)
                }
            }
            7 -> {
                val adapter = owner as EditableTextMapAdapter
                @Suppress("UNCHECKED_CAST")
                val index = adapter.values.indexOf(item as Pair<String, String>)
                if (index >= 0) {
                    adapter.values.removeAt(index)
                    adapter.notifyItemRemoved(index)
                }
            }
            8 -> (owner as LogFileAdapter).open(item as LogFile)
            9 -> (owner as ProfileProviderAdapter).select(item as ProfileProvider)
            else -> (owner as ProxyAdapter).clicked((item as ProxyViewState).proxy.name)
        }
    }
}
