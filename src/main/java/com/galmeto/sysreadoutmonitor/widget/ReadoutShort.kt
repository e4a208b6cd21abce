/*
 * Turns a metric-to-reading map into a lookup function; metrics missing from the map give empty
 * text.
 */
package com.galmeto.sysreadoutmonitor.widget

/** Short form (no unit) of a metric's current reading, looked up in this map. */
internal fun Map<Metric, String>.readoutShort(): (Metric) -> String {
    fun short(metric: Metric): String = this[metric].orEmpty()
    return ::short
}
