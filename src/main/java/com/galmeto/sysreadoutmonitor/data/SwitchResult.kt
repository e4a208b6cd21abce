/*
 * Sealed result of a settings change: either the applied prefs, or the feature whose consent must
 * come first.
 */
package com.galmeto.sysreadoutmonitor.data

/**
 * Outcome of applying a settings change. [Applied] carries the resulting prefs;
 * [NeedsConsent] names the feature that needs the user's consent before the change
 * can take effect.
 */
sealed interface SwitchResult {
    data class Applied(val prefs: MonitorPrefs) : SwitchResult
    data class NeedsConsent(val feature: Feature) : SwitchResult
}
