/*
 * Builds a prefs transform that records that the install banner was seen, with the app's install
 * time and the given usage figure. It then turns a feature on through Consent.set.
 */
package com.galmeto.sysreadoutmonitor.widget

import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.Consent
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs

/** Marks the install banner as seen and turns on [tag]; without a tag, [Feature.WIDGETS] is turned on and
 *  the earlier widgets setting is kept. */
internal class PrefsWithInstall(private val tag: Feature?, private val app: SrmApp, private val normalUsage: Long) : (MonitorPrefs) -> MonitorPrefs {
    override fun invoke(p: MonitorPrefs): MonitorPrefs {
        val g = tag ?: Feature.WIDGETS
        val withSeen = p.copy(
            backgroundAccepted = true,
            consentVersion = 1,
            consentAt = app.installedAt,
            consentAcceptedMs = normalUsage,
        ).let { Consent.set(it, g, true) }
        // Consent.set on WIDGETS may change widgetsEnabled; copying back p's value keeps the old
        // setting and its other changes.
        return if (tag == null) withSeen.copy(widgetsEnabled = p.widgetsEnabled) else withSeen
    }
}
