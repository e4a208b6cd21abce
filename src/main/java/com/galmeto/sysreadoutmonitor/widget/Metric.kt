/*
 * Every reading the widgets, the status-bar value and the readout can show. id is the stored key
 * (widget metrics, notifyMetrics, statusMetric and the history file name), so it never changes.
 * label is the short caption a widget cell shows; the long name is metricLabel. min and max are the
 * graph and gauge scale (the network speeds use a log scale up to max). The declaration order is
 * load-bearing: settings tables pick labels by ordinal.
 */
package com.galmeto.sysreadoutmonitor.widget

import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.term.Tone
import java.util.Locale
import kotlin.math.abs

enum class Metric(
    val id: String,
    val label: String,
    val access: Access,
    val page: Page,
    val min: Double,
    val max: Double,
    /** Levels at which the reading becomes WARN and CRIT; a falling scale when warn > crit. */
    private val warn: Double = Double.NaN,
    private val crit: Double = Double.NaN,
) {
    BATTERY_LEVEL("bat_level", "Battery", Access.NONE, Page.SYS, 0.0, 100.0, 20.0, 10.0),
    BATTERY_TEMP("bat_temp", "Bat temp", Access.NONE, Page.SYS, 0.0, 60.0, 40.0, 45.0),
    BATTERY_CURRENT("bat_current", "Current", Access.NONE, Page.SYS, -3000.0, 3000.0),
    BATTERY_POWER("bat_power", "Power", Access.NONE, Page.SYS, -15.0, 15.0),
    MEM("mem", "Memory", Access.NONE, Page.SYS, 0.0, 100.0, 85.0, 95.0),
    SWAP("swap", "Swap", Access.NONE, Page.SYS, 0.0, 100.0, 85.0, 95.0),
    CPU_MHZ("cpu_clock", "Clock", Access.NONE, Page.CPU, 0.0, 100.0),
    DISK("storage", "Storage", Access.NONE, Page.SYS, 0.0, 100.0, 90.0, 95.0),
    NET_DOWN("net_down", "Down", Access.NONE, Page.NET, 0.0, 1e8),
    NET_UP("net_up", "Up", Access.NONE, Page.NET, 0.0, 1e8),
    WIFI_RSSI("wifi_dbm", "Wi-Fi", Access.NONE, Page.NET, -100.0, -30.0, -75.0, -85.0),
    MOBILE_RSSI("mobile_dbm", "Mobile", Access.NONE, Page.NET, -120.0, -50.0, -100.0, -110.0),
    STEPS("steps", "Steps", Access.ACTIVITY, Page.ACTIVITY, 0.0, 20000.0),
    SCREEN_TIME("screen_time", "Screen", Access.USAGE, Page.ACTIVITY, 0.0, 600.0, 240.0, 360.0),
    CPU_LOAD("cpu_load", "CPU", Access.SHIZUKU, Page.CPU, 0.0, 100.0, 80.0, 95.0),
    LOAD_AVG("load_avg", "Load", Access.SHIZUKU, Page.CPU, 0.0, 16.0, 8.0, 12.0),
    CORE_TEMP("temp_max", "Temp", Access.SHIZUKU, Page.CPU, 20.0, 100.0, 70.0, 80.0);

    /** The reading with its unit; "--" when there is none (null or NaN). */
    fun format(value: Double?): String {
        val v = value?.takeUnless(Double::isNaN) ?: return "--"
        return when (this) {
            BATTERY_LEVEL, MEM, SWAP, CPU_MHZ, DISK, CPU_LOAD -> "${v.toInt()}%"
            BATTERY_TEMP, CORE_TEMP -> String.format(Locale.ROOT, "%.1f\u00b0C", v)
            BATTERY_CURRENT -> "${v.toInt()} mA"
            BATTERY_POWER -> String.format(Locale.ROOT, "%.1f W", v)
            NET_DOWN, NET_UP -> speed(v)
            WIFI_RSSI, MOBILE_RSSI -> "${v.toInt()} dBm"
            STEPS -> "${v.toLong()}"
            SCREEN_TIME -> v.toLong().let { if (it >= 60) "${it / 60}h ${it % 60}m" else "${it}m" }
            LOAD_AVG -> String.format(Locale.ROOT, "%.2f", v)
        }
    }

    /** CRIT at or past the critical level, WARN at or past the warning level, else OK. */
    fun tone(value: Double): Tone = when {
        crit.isNaN() -> Tone.OK
        if (warn > crit) value <= crit else value >= crit -> Tone.CRIT
        if (warn > crit) value <= warn else value >= warn -> Tone.WARN
        else -> Tone.OK
    }

    companion object {
        val byId: Map<String, Metric> = entries.associateBy { it.id }

        /** Bytes per second as B/s, kB/s or MB/s. */
        private fun speed(v: Double): String = when {
            abs(v) >= 1e6 -> String.format(Locale.ROOT, "%.1f MB/s", v / 1e6)
            abs(v) >= 1e3 -> String.format(Locale.ROOT, "%.0f kB/s", v / 1e3)
            else -> "${v.toInt()} B/s"
        }
    }
}
