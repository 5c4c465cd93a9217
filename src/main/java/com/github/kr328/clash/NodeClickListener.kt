/*
 * Handles a tap on a node row by showing the contact view, or by queuing a request to select this
 * proxy by name within the design's current group.
 */
package com.github.kr328.clash

import android.view.View
import com.github.kr328.clash.core.model.Proxy

class NodeClickListener(
    val requiresContact: Boolean,
    val design: AyiMainDesign,
    val proxy: Proxy,
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (this.requiresContact) this.design.showContact() else this.design.requests.trySend(AyiMainDesign.Request.SelectNode(this.design.currentGroup, this.proxy.name))
    }
}
