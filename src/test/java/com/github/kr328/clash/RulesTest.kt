/*
 * Unit checks of the rules behind the main screen and the service: expiry reminders and date
 * display, node and group sort orders, usage accumulation across sessions, and the click listeners
 * for list rows, errors and back. The ordering test builds an unstarted MainActivity only to give
 * AyiMainDesign a context and an active chip.
 */
package com.github.kr328.clash

import android.app.Activity
import android.widget.TextView
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.design.adapter.EditableTextMapAdapter
import com.github.kr328.clash.design.adapter.LogMessageAdapter
import com.github.kr328.clash.service.UsageAccumulator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Formats now plus the offset as a UTC timestamp with milliseconds, the form that
     * daysUntilExpiry parses.
     */
    private fun iso(offsetMs: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() + offsetMs))

    @Test
    fun expiryReminderDaysAndFormatting() {
        val hour = 3600_000L
        // One hour left counts as one day and 71 hours as three. 80 hours is past the reminder
        // window, and a past time gives null, as does a date without a time.
        assertEquals(1, MainActivity.daysUntilExpiry(iso(hour)))
        assertEquals(3, MainActivity.daysUntilExpiry(iso(71 * hour)))
        assertNull(MainActivity.daysUntilExpiry(iso(80 * hour)))
        assertNull(MainActivity.daysUntilExpiry(iso(-hour)))
        assertNull(MainActivity.daysUntilExpiry("2026-07-07"))
        assertEquals("--", MainActivity.formatExpiry(null))
        // A value that is not a full date is shown as given.
        assertEquals("2026-07-0", MainActivity.formatExpiry("2026-07-0"))
    }

    @Test
    fun nodeAndGroupOrdering() {
        val design = AyiMainDesign(Robolectric.buildActivity(MainActivity::class.java).get())
        fun node(name: String, delay: Int) = Proxy(name, name, "Shadowsocks", delay)
        // Delays: a is untested (0), b is timed out (65535), and c, d and e are measured.
        val nodes = listOf(node("a", 0), node("b", 65535), node("c", 300), node("d", 90), node("e", 40))
        val indexed = nodes.mapIndexed { i, p -> i to p }
        // Timed-out nodes sink; the first three keep their places when pinned.
        assertEquals(listOf("a", "c", "d", "e", "b"), indexed.sortedWith(NodeComparator(design, true)).map { it.second.name })
        design.activeChip = "美国"
        // With a chip active and no pinning, measured nodes go fastest first (e 40, d 90, c 300),
        // then the untested a, then the timed-out b.
        assertEquals(listOf("e", "d", "c", "a", "b"), indexed.sortedWith(NodeComparator(design, false)).map { it.second.name })
        assertEquals(listOf("e", "d", "c"), nodes.filter { it.delay in 1..59999 }.sortedWith(ProxyDelayComparator()).map { it.name })
        // The flag decides whether GLOBAL leads or trails; the other groups keep their order.
        assertEquals(listOf("GLOBAL", "x", "y"), listOf("x", "GLOBAL", "y").sortedWith(GroupOrderComparator(true)))
        assertEquals(listOf("x", "y", "GLOBAL"), listOf("x", "GLOBAL", "y").sortedWith(GroupOrderComparator(false)))
    }

    @Test
    fun usageAccumulatesAcrossSamplesAndRestartsOnANewSession() {
        val meter = UsageAccumulator()
        // Samples are running totals per session. 150-100 and 1600-1000 give 50 and 600; the new
        // session 2 starts from zero, adding 10 and 20 for totals of 60 and 620.
        meter.sample(100, 1000, 1)
        meter.sample(150, 1600, 1)
        assertEquals(50L to 600L, meter.upload to meter.download)
        meter.sample(10, 20, 2)
        assertEquals(60L to 620L, meter.upload to meter.download)
    }

    @Test
    fun listRowsRemoveAndErrorAndBackTargets() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = TextView(activity)
        val logs = LogMessageAdapter(activity, mutableListOf("one", "two"))
        // The click removes the row it names from the adapter's list.
        ItemClickListener(logs, 6, "one").onClick(view)
        assertEquals(listOf("two"), logs.copy)
        val map = EditableTextMapAdapter(activity, mutableListOf("k" to "v"))
        ItemClickListener(map, 7, "k" to "v").onClick(view)
        assertTrue(map.values.isEmpty())
        TargetClickListener(5, "加载失败").onClick(view)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        TargetClickListener(4, activity).onClick(view)
        assertTrue(activity.isFinishing)
    }
}
