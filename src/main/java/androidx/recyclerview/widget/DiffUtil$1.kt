/*
 * Orders proxies by measured delay, fastest first (kind 6, the dead-default rescue).
 */
package androidx.recyclerview.widget

import com.github.kr328.clash.core.model.Proxy

class `DiffUtil$1`(val kind: Int) : Comparator<Proxy> {
    override fun compare(left: Proxy, right: Proxy): Int = left.delay.compareTo(right.delay)
}
