/*
 * Builds a prefs transform that records the accepted background consent, with the app's install
 * time and the given time of acceptance. It then turns a feature on through Consent.set.
 */
package com.galmeto.sysreadoutmonitor.widget

import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.Consent
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs

/** Records the consent as accepted and turns on [feature]; without a feature, [Feature.WIDGETS] is turned on and
 *  the earlier widgets setting is kept. */
internal class PrefsWithConsent(private val feature: Feature?, private val app: SrmApp, private val acceptedMs: Long) : (MonitorPrefs) -> MonitorPrefs {
    override fun invoke(p: MonitorPrefs): MonitorPrefs {
        val g = feature ?: Feature.WIDGETS
        val accepted = p.copy(
            backgroundAccepted = true,
            consentVersion = Consent.VERSION,
            consentAt = app.installedAt,
            consentAcceptedMs = acceptedMs,
        ).let { Consent.set(it, g, true) }
        // Consent.set on WIDGETS may change widgetsEnabled; copying back p's value keeps the old
        // setting and its other changes.
        return if (feature == null) accepted.copy(widgetsEnabled = p.widgetsEnabled) else accepted
    }
}
