/*
 * Turns a requested set of widget metrics into a map of numeric readings, or null where no reading
 * is available. read() queries the battery broadcast and the network byte counters once per poll,
 * then checks each metric's access requirement and hands it to value(). value() dispatches to
 * system services, files under /proc, the ProbeReader and StepWatch helpers, or Shizuku-backed
 * file reads and dumpsys. State is kept between polls: the traffic and CPU-tick baselines turn
 * counters into rates, and a per-metric timestamp cache throttles the slower sources.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.log.ProbeReader
import com.galmeto.sysreadoutmonitor.log.StepWatch
import com.galmeto.sysreadoutmonitor.log.UsageReader
import com.galmeto.sysreadoutmonitor.monitor.CoreTicks
import com.galmeto.sysreadoutmonitor.monitor.Parsers
import com.galmeto.sysreadoutmonitor.monitor.ShizukuBridge
import java.io.File

/**
 * Reads the live value of every metric from system services, /proc and, through Shizuku,
 * dumpsys.
 */
class MetricReader(private val context: Context) {

    // shared Shizuku client, set from outside once it is available
    @Volatile
    var shizuku: ShizukuBridge? = null

    private val am = context.getSystemService(ActivityManager::class.java)!!
    private val bm = context.getSystemService(BatteryManager::class.java)!!
    /**
     * WifiManager is taken from the application context, the well-known way to avoid tying it to a
     * shorter-lived context.
     */
    private val wm = context.applicationContext.getSystemService(WifiManager::class.java)
    private val tm = context.getSystemService(TelephonyManager::class.java)!!
    private val probe = ProbeReader(context)
    private val usage = UsageReader(context)
    val steps = StepWatch(context)

    // rate state (deltas between polls)
    private var rx = -1L
    /**
     * -1 means there is no usable baseline yet, so the first rate after start is null rather than
     * a huge jump.
     */
    private var tx = -1L
    /**
     * 0 marks that no traffic poll has happened yet; after a poll it holds that poll's
     * elapsedRealtime.
     */
    private var trafficAt = 0L
    /**
     * Null until cpu() has run once; each cpu() call replaces it, so every call moves the baseline
     * forward.
     */
    var ticks: Map<Int, CoreTicks>? = null

    // slow-moving values are cached together with the time they were read
    private val cached = HashMap<Metric, Double?>()
    /**
     * Cached values may be null, so a failed read is also held until its refresh interval expires.
     */
    private val readAt = HashMap<Metric, Long>()

    // a current reading above 20000 means the device reports microamps; once seen, that sticks
    private var microamps = false

    /**
     * Returns an empty map for an empty request without touching any service; otherwise every
     * requested metric gets an entry, null when access is missing, the read throws or the value is
     * NaN.
     */
    suspend fun read(metrics: Set<Metric>): Map<Metric, Double?> {
        if (metrics.isEmpty()) return emptyMap()
        // one sticky broadcast query serves temperature and voltage together
        val battery = if (metrics.any { it in BATTERY }) {
            // Passing a null receiver only returns the current sticky battery intent; nothing
            // stays registered.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } else null

        // ONE draw across the window, so download and upload agree with each other
        var rate: Pair<Double?, Double?>? = null
        if (Metric.NET_DOWN in metrics || Metric.NET_UP in metrics) {
            val now = SystemClock.elapsedRealtime()
            val curRx = TrafficStats.getTotalRxBytes()
            val curTx = TrafficStats.getTotalTxBytes()
            val dt = now - trafficAt
            // Rates are bytes per second: 1,500,000 received bytes after 1,000,000, 2000 ms apart,
            // gives 1000 × 500,000 / 2000 = 250,000. A counter that went backwards, or a negative
            // (unsupported) counter, yields null for that direction only.
            rate = if (trafficAt == 0L) (null to null) else {
                (if (dt > 0 && rx >= 0 && curRx >= rx) 1000.0 * (curRx - rx) / dt else null) to
                    if (dt > 0 && tx >= 0 && curTx >= tx) 1000.0 * (curTx - tx) / dt else null
            }
            // The baseline is updated even when the rate was null, so the next poll measures from
            // here.
            rx = curRx; tx = curTx; trafficAt = now
        }

        // One isolated failure must not blank every gauge in the widget: a metric that throws
        // reads as "no data" and the rest keep drawing.
        return metrics.associateWithTo(HashMap()) { metric ->
            val need = metric.access
            // Metrics needing SHIZUKU are read only once the Shizuku client reports ready; any other
            // access level is checked as a runtime permission.
            val allowed = when (need) {
                Access.NONE -> true
                Access.USAGE -> usage.hasAccess()
                Access.SHIZUKU -> shizuku?.ready == true
                else -> need.runtimeGranted(context)
            }
            (if (allowed) runCatching { value(metric, battery, rate) }.getOrNull() else null)
                ?.takeIf { !it.isNaN() }
        }
    }

    // +charging / -discharging, normalised to mA whatever the unit
    fun milliamps(): Double? {
        val raw = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        if (raw == Int.MIN_VALUE) return null
        // For example a raw 350,000 switches to microamps and returns 350.0 mA, and later small
        // raw values are then divided by 1000 as well.
        if (kotlin.math.abs(raw) > 20_000) microamps = true
        return if (microamps) raw / 1000.0 else raw.toDouble()
    }

    // whole-machine usage derived from /proc/stat deltas between polls
    suspend fun cpu(): Double? {
        // Returns null without Shizuku; the deltas come from the per-core busy and total ticks
        // parsed by Parsers.cpuTicks.
        val raw = shizuku?.readFile("/proc/stat") ?: return null
        val next = Parsers.cpuTicks(raw)
        val prev = ticks
        ticks = next
        if (prev == null) return null  // first call only seeds
        var dTotal = 0L; var dBusy = 0L
        for ((core, t) in next) {
            val p = prev[core] ?: continue
            // Cores that appeared since the last call, or whose total did not advance, add nothing
            // to the sums.
            if (t.total <= p.total) continue
            dTotal += t.total - p.total
            dBusy += (t.busy - p.busy).coerceAtLeast(0)
        }
        // A core moving from total 1000 / busy 400 to total 1200 / busy 500 gives 100 × 100 / 200
        // = 50 %.
        return if (dTotal <= 0) null else (100.0 * dBusy / dTotal).coerceIn(0.0, 100.0)
    }

    suspend fun value(
        m: Metric,
        battery: Intent?,
        rate: Pair<Double?, Double?>?,
    ): Double? = when (m) {
        Metric.BATTERY_LEVEL -> {
            val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            if (level in 0..100) level.toDouble() else null
        }

        Metric.BATTERY_TEMP ->
            battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                ?.takeIf { it != Int.MIN_VALUE }?.let { it / 10.0 }   // tenths of a degree C

        Metric.BATTERY_CURRENT -> milliamps()

        Metric.BATTERY_POWER -> {
            // The voltage extra is in millivolts; a missing extra defaults to 0 and gives null.
            val volts = (battery?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0)
            val milliamps = milliamps()   // shared unit handling
            // 4000 mV with −500 mA gives 4.0 × −0.5 = −2.0 W, keeping the charging sign.
            if (milliamps == null || volts <= 0) null
            else volts / 1000.0 * milliamps / 1000.0   // W: mA*mV = uW
        }

        Metric.MEM -> {
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            val total = info.totalMem
            // availMem is clamped to the total, so the result stays in 0..100.
            if (total <= 0) null else 100.0 * (total - info.availMem.coerceIn(0, total)) / total
        }

        Metric.SWAP -> {
            // swap is read from /proc/meminfo
            val text = runCatching { File("/proc/meminfo").readText() }.getOrNull()
            val total = text?.let { meminfoKb(it, "SwapTotal") }
            // A missing SwapFree falls back to the total, which reads as 0 % used.
            val free = text?.let { meminfoKb(it, "SwapFree") ?: total }
            if (total == null || total <= 0) null
            else 100.0 * (total - (free ?: total).coerceIn(0, total)) / total
        }

        Metric.CPU_MHZ -> {
            val cur = probe.coreClocks()
            val max = probe.coreMaxClocks()
            // Cores without a current clock or a positive maximum are skipped, so 1.2 GHz of 2.4
            // GHz and a core at its maximum give (0.5 + 1.0) / 2 = 75 %.
            val ratios = cur.indices.mapNotNull { i ->
                val c = cur[i] ?: return@mapNotNull null
                val mx = max.getOrNull(i)?.takeIf { it > 0 } ?: return@mapNotNull null
                (c.toDouble() / mx).coerceIn(0.0, 1.0)
            }
            if (ratios.isEmpty()) null else 100.0 * ratios.average()
        }

        Metric.DISK -> {
            // refreshed at most once a minute
            val now = SystemClock.elapsedRealtime()
            // A null result is cached too, so a failed storage read stays null for up to a minute.
            if (readAt[m]?.let { now - it < 60_000 } == true) cached[m]
            else {
                val (free, total) = probe.storageBytes(Environment.getDataDirectory())
                (if (total <= 0) null else 100.0 * (total - free.coerceIn(0, total)) / total)
                    .also { cached[m] = it; readAt[m] = now }
            }
        }

        Metric.NET_DOWN -> rate?.first
        Metric.NET_UP -> rate?.second

        Metric.WIFI_RSSI ->
            // raw signed dBm, null while the radio is off or orphaned
            // (networkId -1, rssi a -127 sentinel)
            wm?.takeIf { it.isWifiEnabled }?.connectionInfo
                ?.takeIf { it.networkId != -1 && it.rssi > -127 }?.rssi?.toDouble()

        Metric.MOBILE_RSSI ->
            // raw signed dBm of the first measured signal, null without a phone radio or when
            // the stack reports the NOT_REPORTED sentinel (Integer.MAX_VALUE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                tm.phoneType != TelephonyManager.PHONE_TYPE_NONE)
                tm.signalStrength?.cellSignalStrengths?.firstOrNull()
                    ?.dbm?.takeIf { it != Int.MAX_VALUE && it < 0 }?.toDouble()
            else null

        Metric.STEPS ->
            // null without a step sensor or before its first reading
            steps.count?.takeIf { steps.sensor != null }
                ?.let { count -> steps.today(count)?.toDouble() }

        Metric.SCREEN_TIME -> {
            // refreshed at most once a minute
            val now = SystemClock.elapsedRealtime()
            if (readAt[m]?.let { now - it < 60_000 } == true) cached[m]
            else (usage.today().first / 60_000.0).also { cached[m] = it; readAt[m] = now }
        }

        Metric.CPU_LOAD -> {
            val now = SystemClock.elapsedRealtime()
            // Limiting cpu() to one call per five seconds makes each delta span at least five
            // seconds of ticks.
            if (readAt[m]?.let { now - it < 5_000 } == true) cached[m]
            else cpu().also { cached[m] = it; readAt[m] = now }
        }

        Metric.LOAD_AVG -> {
            val now = SystemClock.elapsedRealtime()
            if (readAt[m]?.let { now - it < 5_000 } == true) cached[m]
            else {
                // Only the first whitespace-separated field of /proc/loadavg is kept, the
                // one-minute load average.
                val first = shizuku?.readFile("/proc/loadavg")
                    ?.trim()?.substringBefore(' ')?.toDoubleOrNull()
                first.also { cached[m] = it; readAt[m] = now }
            }
        }

        Metric.CORE_TEMP -> {
            // temperatures come from dumpsys thermalservice over Shizuku, refreshed at most
            // every ten seconds
            val now = SystemClock.elapsedRealtime()
            if (readAt[m]?.let { now - it < 10_000 } == true) cached[m]
            else {
                val dump = shizuku?.exec("dumpsys thermalservice")
                // the hottest sensor
                val hottest = dump?.let { Parsers.temperatures(it).values.maxOrNull() }?.toDouble()
                hottest.also { cached[m] = it; readAt[m] = now }
            }
        }
    }

    companion object {
        /**
         * Decides whether read() fetches the battery intent; a metric that reads the intent but is
         * missing from this set always gets a null intent.
         */
        @JvmField
        val BATTERY = setOf(Metric.BATTERY_TEMP, Metric.BATTERY_POWER)
    }
}
