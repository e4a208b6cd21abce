/*
 * Tests the pure rules on MonitorPrefs, Consent, Page and Metric, with no store or activity
 * involved. Each check builds prefs with the constructor or copy, applies one rule and asserts the
 * fields that come back. The accepted value is the baseline where background consent was given.
 */
package com.galmeto.sysreadoutmonitor.data

import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.term.Tone
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.NotifKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the settings rest on: consent, page order, notification shutoff and metric levels. */
@RunWith(RobolectricTestRunner::class)
class PrefsRulesTest {

    /**
     * With consent given, switching a feature on applies directly instead of asking.
     */
    private val accepted = MonitorPrefs(backgroundAccepted = true, consentVersion = 1)

    @Test
    fun switchingOnNeedsConsentButSwitchingOffAlwaysApplies() {
        // Default prefs carry no consent, so switching on returns NeedsConsent and changes
        // nothing.
        assertEquals(SwitchResult.NeedsConsent(Feature.READOUT), Consent.switch(MonitorPrefs(), Feature.READOUT, true))
        val off = Consent.switch(MonitorPrefs(statusOn = true), Feature.STATUS_BAR, false)
        assertFalse((off as SwitchResult.Applied).prefs.statusOn)
        val on = Consent.switch(accepted, Feature.WIDGETS, true) as SwitchResult.Applied
        assertTrue(on.prefs.widgetsEnabled && on.prefs.serviceWanted)
        val withdrawn = Consent.withdraw(on.prefs.copy(readoutOn = true))
        // Withdrawing consent clears every background switch and the acceptance itself.
        assertFalse(withdrawn.serviceWanted || withdrawn.widgetsEnabled || withdrawn.readoutOn || withdrawn.backgroundAccepted)
    }

    @Test
    fun pagesKeepTheUserOrderAndMovesStayInRange() {
        // The unknown "nope" and the second "net" are dropped, and the remaining pages follow
        // after the user's list: NET, then SYS, CPU.
        assertEquals(listOf(Page.NET, Page.SYS, Page.CPU), Page.arrange(listOf("net", "nope", "net"), emptySet()).take(3))
        assertFalse(Page.CPU in Page.arrange(emptyList(), setOf("cpu")))
        // The default order starts with sys, then cpu: moving sys up keeps it first, and moving it
        // down swaps the two.
        val first = MonitorPrefs().movePage(Page.SYS, -1)
        assertEquals(Page.SYS.tab, first.order.first())
        val down = MonitorPrefs().movePage(Page.SYS, +1)
        assertEquals(listOf("cpu", "sys"), down.order.take(2))
    }

    @Test
    fun swipingRemembersTheTagAndSwitchOffOfTheServiceStopsEverything() {
        val on = accepted.copy(statusOn = true, readoutOn = true, widgetsEnabled = true)
        // Swiping the Permission kind switches off only the status value and records "status" as
        // the dismissed notice.
        val swiped = on.withNotif(NotifKind.Permission, false)
        assertFalse(swiped.statusOn)
        assertEquals("status", swiped.dismissedNotice)
        assertTrue(swiped.readoutOn)
        // Swiping the Clean notice changes nothing but dismissedNotice, which becomes "service".
        assertEquals(on.copy(dismissedNotice = "service"), on.withNotif(NotifKind.Clean, false))
        assertFalse(on.withTracked(NotifKind.Clean, false).serviceWanted)
    }

    @Test
    fun unreadableJsonGivesDefaultsAndLegacyKeysAreRead() {
        // Broken or missing JSON falls back to the defaults instead of failing.
        assertEquals(MonitorPrefs(), MonitorPrefs.fromJson("{not json"))
        assertEquals(MonitorPrefs(), MonitorPrefs.fromJson(null))
        // The old key widgetsConsentAt fills consentAt, and an unknown lock name falls back to
        // SYSTEM.
        val p = MonitorPrefs.fromJson("""{"widgetsConsentAt": 42, "readoutLock": "bogus", "textSp": 13.5}""")
        assertEquals(42L, p.consentAt)
        assertEquals(ReadoutLock.SYSTEM, p.readoutLock)
        assertEquals(13.5f, p.textSp)
    }

    @Test
    fun metricLevelsAndFormats() {
        assertEquals(Tone.CRIT, Metric.BATTERY_LEVEL.tone(5.0))
        assertEquals(Tone.OK, Metric.BATTERY_LEVEL.tone(80.0))
        assertEquals(Tone.WARN, Metric.MEM.tone(90.0))
        assertEquals(Tone.OK, Metric.CPU_MHZ.tone(100.0))
        assertEquals("--", Metric.MEM.format(Double.NaN))
        // 1_500_000 bytes per second gives "1.5 MB/s"; 65 for SCREEN_TIME gives "1h 5m", so that
        // value is in minutes.
        assertEquals("1.5 MB/s", Metric.NET_DOWN.format(1_500_000.0))
        assertEquals("1h 5m", Metric.SCREEN_TIME.format(65.0))
    }
}
