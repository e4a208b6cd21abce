/*
 * Labels and the wake-lock transform of the Background screen (an R8 lambda class under its
 * original name).
 */
package com.galmeto.sysreadoutmonitor.term

import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs

/**
 * Kind 20: prefs with the wake lock on (after its confirm); 21: a feature's label; 22: an interval
 * label. One callable serves three function types, so it is typed to return Nothing, which fits
 * each caller's (MonitorPrefs) -> MonitorPrefs, (Feature) -> CharSequence or (Int) -> String.
 */
@Suppress("UNCHECKED_CAST")
fun LineLambda0(kind: Int): (Any?) -> Nothing = LineLambda(kind) as (Any?) -> Nothing

private class LineLambda(private val kind: Int) : (Any?) -> Any {
    override fun invoke(value: Any?): Any = when (kind) {
        20 -> (value as MonitorPrefs).copy(widgetWakeLock = true)
        21 -> when (value as Feature) {
            Feature.WIDGETS -> "widgets"
            Feature.STATUS_BAR -> "status-bar value"
            Feature.READOUT -> "readout"
        }
        else -> "${value}s"
    }
}
