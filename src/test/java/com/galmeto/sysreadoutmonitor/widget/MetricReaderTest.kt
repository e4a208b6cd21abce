/*
 * Checks MetricReader and MetricHistory against device state set through Robolectric shadows. The
 * first test sets battery, memory, storage, traffic and app-op state and reads every Metric once.
 * It then changes the traffic counters, the clock and usage access and reads a subset again, so
 * rates have two samples. The second test records samples into a history directory, saves and
 * reloads it, and reads them back through Widgets.series at two resolutions. It then corrupts a
 * file to show the reload starts empty and the next save writes a good ring.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.SrmApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTrafficStats
import java.time.Duration

/** The reader, the history files and the graph series the service draws from. */
@RunWith(RobolectricTestRunner::class)
class MetricReaderTest {

    private val app = ApplicationProvider.getApplicationContext<SrmApp>()

    @Test
    fun readsWhatTheDeviceSuppliesAndGatesByAccess() = runBlocking {
        val bm = shadowOf(app.getSystemService(BatteryManager::class.java))
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        // microamps, discharging
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -500_000)
        // Temperature comes in tenths of a degree, 315 → 31.5. Voltage 4000 mV with current
        // -500,000 µA (-0.5 A) gives power 4 V × -0.5 A = -2 W.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000))
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1000; availMem = 250 })
        // 100 blocks with 10 available: disk used is 90%.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10)
        ShadowTrafficStats.setTotalRxBytes(1_000_000)
        ShadowTrafficStats.setTotalTxBytes(5_000)
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_IGNORED denies usage access, so screen time reads null on the first pass.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val reader = MetricReader(app)
        // Asking for every metric shows that each requested one gets a key in the result, even one
        // with no value.
        val all = Metric.entries.toSet()
        val first = reader.read(all)
        assertEquals(64.0, first[Metric.BATTERY_LEVEL])
        assertEquals(31.5, first[Metric.BATTERY_TEMP])
        assertEquals(-500.0, first[Metric.BATTERY_CURRENT])
        assertEquals(-2.0, first[Metric.BATTERY_POWER])
        assertEquals(75.0, first[Metric.MEM])
        assertEquals(90.0, first[Metric.DISK])
        // a rate needs two reads; without usage access, Shizuku or the activity permission: null
        assertEquals(null, first[Metric.NET_DOWN])
        for (m in listOf(Metric.SCREEN_TIME, Metric.CPU_LOAD, Metric.LOAD_AVG, Metric.CORE_TEMP, Metric.STEPS)) {
            // The key must exist and map to null: "no value" is distinct from "not asked".
            assertTrue(m.name, m in first && first[m] == null)
        }
        ShadowTrafficStats.setTotalRxBytes(1_500_000)
        ShadowTrafficStats.setTotalTxBytes(6_000)
        // Between the reads, rx grows by 500,000 B and tx by 1,000 B over 2 s: 250,000 B/s down
        // and 500 B/s up.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val next = reader.read(setOf(Metric.NET_DOWN, Metric.NET_UP, Metric.SCREEN_TIME))
        assertEquals(250_000.0, next[Metric.NET_DOWN])
        assertEquals(500.0, next[Metric.NET_UP])
        assertEquals(0.0, next[Metric.SCREEN_TIME])
    }

    @Test
    fun historySavesReloadsAndFeedsGraphSeries() {
        val dir = File(app.filesDir, "history")
        // A minute index; record receives it as wall time in ms, minute × 60,000, alongside an
        // elapsed time in ms.
        val minute = 29_000_000L
        val h = MetricHistory(dir)
        // minutes 0 and 1 averaged, minute 2 skipped, minute 3
        h.record(minute * 60_000, 1_000, mapOf(Metric.MEM to 40.0, Metric.SWAP to null))
        h.record(minute * 60_000 + 30_000, 31_000, mapOf(Metric.MEM to 50.0))
        h.record((minute + 1) * 60_000, 61_000, mapOf(Metric.MEM to 60.0))
        h.record((minute + 3) * 60_000, 181_000, mapOf(Metric.MEM to 80.0))
        assertTrue(h.save())
        assertEquals(listOf("mem.bin"), dir.list()!!.toList())
        val reloaded = MetricHistory(dir)
        val now = (minute + 3) * 60_000 + 1
        // 60 points over 60 minutes. The last four are minutes 0 to 3: (40 + 50) / 2 = 45, 60, NaN
        // for the skipped minute 2, and 80.
        val hour = Widgets.series(reloaded, Metric.MEM, 60, 60, now, 0).values.toList()
        assertEquals(listOf(45f, 60f, Float.NaN, 80f), hour.takeLast(4))
        assertTrue(hour.dropLast(4).all { it.isNaN() })
        // the recent ring: 5 s buckets of the last 15 minutes
        val recent = Widgets.series(h, Metric.MEM, 15, 180, now, 181_000).values
        // 15 minutes over 180 points is 5 s a bucket. Elapsed 181,000 lands in the last bucket,
        // 179. The 60 at elapsed 61,000 is 120 s earlier, 24 buckets back.
        assertEquals(80f, recent[179])
        assertEquals(60f, recent[179 - 24])
        // an unreadable file gives an empty ring, and the next save writes a good one
        File(dir, "mem.bin").writeText("garbage")
        val broken = MetricHistory(dir)
        // last = -1 marks a ring with nothing recorded.
        assertEquals(-1L, broken.ring(Metric.MEM).last)
        broken.record(now, 0, mapOf(Metric.MEM to 10.0))
        assertTrue(broken.save())
        // The save after the broken load writes a readable ring whose last minute is minute + 3,
        // the minute of now.
        assertEquals(minute + 3, MetricHistory(dir).ring(Metric.MEM).last)
    }
}
