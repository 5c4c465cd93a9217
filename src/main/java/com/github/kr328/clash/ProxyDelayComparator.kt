/*
 * Orders proxies by measured delay, fastest first (the dead-default rescue).
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.Proxy

class ProxyDelayComparator : Comparator<Proxy> {
    override fun compare(left: Proxy, right: Proxy): Int = left.delay.compareTo(right.delay)
}
