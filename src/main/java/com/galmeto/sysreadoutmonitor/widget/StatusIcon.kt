/*
 * Turns a metric reading into a short number string for icon-style tiles, and decides whether such
 * a tile is drawn inverted when the metric's tone for the reading is critical.
 */
package com.galmeto.sysreadoutmonitor.widget

import com.galmeto.sysreadoutmonitor.term.Tone
import kotlin.math.roundToInt

/** Short readings and the inverted-tile rule for status-icon style tiles. */
object StatusIcon {

    /** Metrics whose reading fits as a short number. */
    val ELIGIBLE = setOf(
        Metric.BATTERY_LEVEL, Metric.BATTERY_TEMP, Metric.MEM, Metric.SWAP,
        Metric.CPU_MHZ, Metric.DISK, Metric.CPU_LOAD, Metric.CORE_TEMP,
    )

    /** Rounded reading clamped to -99..999, `--` when missing or not finite,
     *  `null` for metrics that aren't eligible. */
    fun iconText(m: Metric, value: Double?): String? {
        if (m !in ELIGIBLE) return null
        // Examples: 12.6 gives "13", 1234.0 clamps to "999", -150.2 rounds to -150 and clamps to
        // "-99", and NaN, infinity or null give "--".
        return value?.takeUnless(Double::isNaN)?.takeUnless(Double::isInfinite)
            ?.roundToInt()?.coerceIn(-99, 999)?.toString() ?: "--"
    }

    /** `true` when enabled and the reading is in the critical tone. */
    fun inverted(metric: Metric, value: Double?, enabled: Boolean): Boolean =
        enabled && value?.takeUnless(Double::isNaN) != null && metric.tone(value) == Tone.CRIT
}
