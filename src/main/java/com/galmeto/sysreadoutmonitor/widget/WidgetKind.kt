/*
 * The three home-screen widget kinds. id is stored in the widget prefs; defaults are metric ids
 * that need no extra access, so a new widget works at once.
 */
package com.galmeto.sysreadoutmonitor.widget

enum class WidgetKind(val id: String, val defaults: List<String>, val maxMetrics: Int) {
    DIGITS("digits", listOf(Metric.BATTERY_LEVEL.id, Metric.MEM.id, Metric.DISK.id, Metric.CPU_MHZ.id), 6),
    GAUGE("gauge", listOf(Metric.MEM.id), 1),
    GRAPH("graph", listOf(Metric.MEM.id), 3),
}
