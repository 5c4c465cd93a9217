/*
 * Holds one Proxy as a view state.
 */
package com.github.kr328.clash.design.component

import com.github.kr328.clash.core.model.Proxy

class ProxyViewState(val proxy: Proxy)
