/*
 * One sample of readings as WidgetRenderer draws it: the values, where the history comes from
 * (the running WidgetService or a MetricHistory of its own), and the two clocks the graph series
 * are cut by.
 */
package com.galmeto.sysreadoutmonitor.widget

/**
 * Readings for one frame. [history] is a [WidgetService] or a [MetricHistory]; [now] is wall-clock
 * ms (minute rings), [recentNow] is elapsedRealtime ms (recent rings).
 */
class MetricData(
    val values: Map<Metric, Double?>,
    val history: Any,
    val now: Long,
    val recentNow: Long,
) {
    /** The reading of [m], null when it was not read or is unavailable. */
    fun value(m: Metric): Double? = values[m]
}
