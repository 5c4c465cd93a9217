/*
 * Keeps UI preferences in the "ui" file through Store delegates. Each property reads and writes
 * the file directly, so separate UiStore instances share the same values.
 */
package com.github.kr328.clash.design.store

import android.content.Context
import com.github.kr328.clash.common.store.Store
import com.github.kr328.clash.common.store.asStoreProvider
import com.github.kr328.clash.core.model.ProxySort

class UiStore(context: Context) {
    private val store = Store(context.getSharedPreferences("ui", Context.MODE_PRIVATE).asStoreProvider())

    var enableVpn by store.boolean("enable_vpn", true)
    var proxyExcludeNotSelectable by store.boolean("proxy_exclude_not_selectable", false)
    /**
     * A stored name that matches no ProxySort reads as Default.
     */
    var proxySort by store.enum("proxy_sort", ProxySort.Default, ProxySort.values())
}
