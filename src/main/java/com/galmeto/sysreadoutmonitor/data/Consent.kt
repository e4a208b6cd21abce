/*
 * The consent rule for background features: a feature may be switched on only after the current
 * consent was accepted; switching off always applies.
 */
package com.galmeto.sysreadoutmonitor.data

object Consent {
    /** The consent text version the user must have accepted. */
    const val VERSION = 1

    /** Applies the switch, or names the feature whose consent must come first. */
    fun switch(p: MonitorPrefs, f: Feature, on: Boolean): SwitchResult =
        if (on && !(p.backgroundAccepted && p.consentVersion >= VERSION)) SwitchResult.NeedsConsent(f)
        else SwitchResult.Applied(set(p, f, on))

    /** Sets the flag of [f] only. */
    fun set(p: MonitorPrefs, f: Feature, on: Boolean): MonitorPrefs = when (f) {
        Feature.WIDGETS -> p.copy(widgetsEnabled = on)
        Feature.STATUS_BAR -> p.copy(statusOn = on)
        Feature.READOUT -> p.copy(readoutOn = on)
    }

    /** Every feature off and the consent taken back. */
    fun withdraw(p: MonitorPrefs): MonitorPrefs = Feature.entries.fold(p) { acc, f -> set(acc, f, false) }
        .copy(backgroundAccepted = false, consentVersion = 0, consentAcceptedMs = 0L)
}
