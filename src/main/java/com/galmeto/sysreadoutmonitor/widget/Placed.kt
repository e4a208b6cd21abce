/*
 * Pairs an integer id with the WidgetPrefs that apply to it.
 */
package com.galmeto.sysreadoutmonitor.widget

data class Placed(
    val id: Int,
    val prefs: WidgetPrefs,
)
