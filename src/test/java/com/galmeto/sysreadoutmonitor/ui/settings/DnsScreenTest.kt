/*
 * Opens the DNS monitor route with Robolectric's VPN prepare result and the private DNS setting
 * preset, then toggles the DNS switch as a user would. Switching on routes through VPN consent:
 * the activity result is fed back, dnsVpn turns on and DnsLog is started. Because establish gives
 * no tun here, the service stops itself and the screen keeps showing it as switched on but not
 * running. Switching off sends the stop action, and the names option sets resolveHosts.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.monitor.DnsLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The DNS and names screen. */
@RunWith(RobolectricTestRunner::class)
class DnsScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = freshApp()

    private fun waitPrefs(check: (MonitorPrefs) -> Boolean) = rule.waitUntil(5_000) { app.prefs.value?.let(check) == true }

    private fun waitText(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text, substring = true).also { runCatching { it.performScrollTo() } }.performClick()

    @Test
    fun dnsSwitchAsksVpnConsentThenStartsAndStopsTheMonitor() {
        val consent = Intent("android.net.vpn.PREPARE")
        // A non-null prepare result means the system still has to ask for VPN consent, so the
        // screen must launch this intent.
        ShadowVpnService.setPrepareResult(consent)
        // A hostname private DNS mode should bring up the note about a specific provider.
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        val scenario = ActivityScenario.launch<SettingsActivity>(AccessReader.intent(app, Route.DNS_MONITOR))
        waitText("Needs Shizuku: not installed.")
        rule.onNodeWithText("Private DNS is set to a specific provider", substring = true).assertExists()

        click("Shows which app looks up")
        scenario.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult
            assertEquals(consent, asked.intent)
            // Feeding RESULT_OK back plays the user accepting the VPN dialog.
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, null)
        }
        waitPrefs { it.dnsVpn }
        val start = shadowOf(app).nextStartedService
        assertEquals(DnsLog::class.java.name, start.component!!.className)
        waitText("Switched on, not running")
        // The started intent must resolve to a service declared for the app.
        assertNotNull(app.packageManager.resolveService(start, 0))
        // Robolectric's VPN facility gives no tun (establish returns null): the service stops itself.
        val service = Robolectric.buildService(DnsLog::class.java, start).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        rule.onNodeWithText("Switched on, not running").assertExists()

        click("Shows which app looks up")
        waitPrefs { !it.dnsVpn }
        // Switching off asks DnsLog to stop by starting it with the stop action, not by stopping
        // the service.
        assertEquals("com.galmeto.sysreadoutmonitor.DNS_STOP", shadowOf(app).nextStartedService.action)
        rule.onNodeWithText("Switched on, not running").assertDoesNotExist()

        click("For connections the DNS monitor did not see")
        // This option sets resolveHosts, used for connections the DNS monitor did not see.
        waitPrefs { it.resolveHosts }
        scenario.close()
    }
}
