/*
 * Drives the Notifications settings page and its Values sub-page through a Robolectric-built
 * SettingsActivity, with notification state set on the shadow NotificationManager before the page
 * opens. The checks follow the user's route: consent dialog, runtime permission request, an answer
 * fed back through onRequestPermissionsResult, then the stored prefs. Intents the page starts are
 * taken from the shadow activity's started-activity queue, so each is checked right after the tap
 * that launched it. One test runs WidgetService to see blocked notifications switch features off.
 * The last test checks the six-value limit of the readout list.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galmeto.sysreadoutmonitor.data.Consent
import com.galmeto.sysreadoutmonitor.data.ReadoutLock
import com.galmeto.sysreadoutmonitor.widget.WidgetService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Notifications page and the readout's Values page. */
@RunWith(RobolectricTestRunner::class)
class NotificationsPageTest : SettingsUi() {

    /**
     * Clicks the toggleable node next to the label rather than the label text.
     */
    private fun switchBeside(label: String) =
        rule.onNode(isToggleable() and hasAnySibling(hasText(label))).performScrollTo().performClick()

    /**
     * Set on the shadow, so the app finds notifications disabled when it asks the manager.
     */
    private fun blockNotifications() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)

    @Test
    fun statusValueAsksConsentThenPermissionAndARefusalTurnsItOff() {
        blockNotifications()
        val activity = open(Route.PAGES_NOTIFICATIONS).get()
        // The blocked banner's Enable and the help card's first check open the app's notification settings.
        click("Enable")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click("If the icon does not show")
        show("Blocked. Allow notifications for SR Monitor.")
        // Several help checks share this button text; the first one belongs to the blocked check.
        rule.onAllNodes(hasText("Open Android settings")).onFirst().performScrollTo().performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click("Status-bar value")
        show("For the status-bar value")
        rule.onNodeWithText("Switch on").performClick()
        until { it.statusOn && it.backgroundAccepted }
        show("Status-bar value")
        // Read after the consent dialog, so the permission is only requested once consent is
        // given.
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        // The denial is delivered by hand. The page must then switch statusOn back off.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        until { !it.statusOn }
        show("Notifications are blocked.")
        rule.onNodeWithText("Settings").performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun valueChoicePreviewInvertLockChannelLinesHelpChecksAndReadoutValues() {
        // Each hidden channel gets a line that opens that channel's settings; so do the status
        // card's Notification settings and the help card's channel check.
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // IMPORTANCE_NONE makes both channels count as hidden, which gives two Open Settings
        // lines.
        nm.createNotificationChannel(NotificationChannel("widgets", "Live readout", NotificationManager.IMPORTANCE_NONE))
        nm.createNotificationChannel(NotificationChannel("status_value", "Status-bar value", NotificationManager.IMPORTANCE_NONE))
        val activity = open(Route.PAGES_NOTIFICATIONS).get()
        // Taps the button and returns the channel id extra of the intent it started, or null if
        // the intent has none.
        fun openedChannel(button: SemanticsNodeInteraction): String? {
            button.performScrollTo().performClick()
            return shadowOf(activity).nextStartedActivity.getStringExtra(Settings.EXTRA_CHANNEL_ID)
        }
        show("Hidden in Android settings")
        val lines = rule.onAllNodes(hasText("Open Settings"))
        // Only checks that both channel ids are covered, not the order of the lines.
        assertEquals(setOf("status_value", "widgets"), (0..1).map { openedChannel(lines[it]) }.toSet())
        assertEquals("status_value", openedChannel(rule.onNodeWithText("Notification settings")))
        click("If the icon does not show")
        show("Do these checks in this order.")
        show("Hidden. Set the importance to Low or higher.")
        show("Restricted. Android may stop the service.")
        assertEquals("status_value", openedChannel(rule.onAllNodes(hasText("Open Android settings")).onFirst()))
        // The last Open Android settings button in the help card opens the battery optimisation
        // list.
        rule.onAllNodes(hasText("Open Android settings")).onLast().performScrollTo().performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // The chooser: the values that fit, then the ones that do not, disabled.
        show("Value: Memory used")
        click("Value: Memory used")
        show("Not available here")
        rule.onNodeWithText("Steps today").assertIsNotEnabled()
        click("Battery temperature")
        // bat_temp is the id stored for Battery temperature.
        until { it.statusMetric == "bat_temp" }
        // The preview draws the normal icon and, inverted, the first critical sample (60 °C).
        show("Value: Battery temperature")
        // With invert on, the description lists the normal sample and the critical one. After
        // invert is switched off, only 37 remains.
        rule.onNodeWithContentDescription("Status icon preview: 37, critical: 60").assertExists()
        show("First pair: a normal level. Second pair: the critical level, inverted.")
        switchBeside("Invert the icon at critical values")
        until { !it.statusInvertCritical }
        gone("First pair")
        rule.onNodeWithContentDescription("Status icon preview: 37").assertExists()
        click("Hide")
        until { it.readoutLock == ReadoutLock.HIDE }

        click("Values")
        click("Swap used")
        // Swap is appended after the three values already in the list.
        until { it.notifyMetrics == listOf("bat_level", "mem", "cpu_clock", "swap") }
        // The move button only appears after the list recomposes, so the test waits for it before
        // tapping.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Move Swap used up").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Move Swap used up").performScrollTo().performClick()
        until { it.notifyMetrics == listOf("bat_level", "mem", "swap", "cpu_clock") }
        click("Battery level")
        // Tapping a value that is already chosen removes it; the others keep their order.
        until { it.notifyMetrics == listOf("mem", "swap", "cpu_clock") }
    }

    @Test
    fun blockedNotificationsSwitchTheStatusValueAndReadoutOffWithANoticeOnce() {
        // Written before the service starts, so it finds both features on and consent at the
        // current version.
        app.updatePrefs { it.copy(backgroundAccepted = true, consentVersion = Consent.VERSION, statusOn = true, readoutOn = true) }
        // Waits for the write to be loaded.
        prefs()
        blockNotifications()
        // Starts with no flags and start id 1. The service should find notifications blocked and
        // switch both features off.
        val service = Robolectric.buildService(WidgetService::class.java).create().startCommand(0, 1)
        try {
            until { !it.statusOn && !it.readoutOn }
            open()
            show("Notifications are blocked, so the status-bar value and the readout are off.")
            // The notice is shown only once: showing it clears dismissedNotice.
            until { it.dismissedNotice == null }
        } finally {
            // Destroyed in finally, so the service does not outlive a failing test.
            service.destroy()
        }
    }

    @Test
    fun readoutWithConsentAsksOnlyThePermissionAndValuesStopAtSix() {
        blockNotifications()
        // Five values are stored, so one more reaches the limit of six.
        app.updatePrefs {
            it.copy(
                backgroundAccepted = true, consentVersion = Consent.VERSION,
                notifyMetrics = listOf("bat_level", "bat_temp", "bat_current", "bat_power", "mem"),
            )
        }
        val activity = open(Route.PAGES_NOTIFICATIONS).get()
        click("Permanent readout")
        // Consent is already stored, so no dialog appears, and readoutOn turns on before the
        // permission answer arrives.
        until { it.readoutOn }
        val ask = shadowOf(activity).lastRequestedPermission
        // Granting must keep the readout on. waitForIdle lets the page react before the prefs are
        // read.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        rule.waitForIdle()
        assertEquals(true, prefs().readoutOn)

        click("Values")
        click("Swap used")
        until { it.notifyMetrics.size == 6 }
        show("The maximum of 6 values is reached.")
        // A seventh value is refused, so the list stays at six.
        click("Internal storage used")
        rule.waitForIdle()
        assertEquals(6, prefs().notifyMetrics.size)
        // The last value (highest temperature) needs Shizuku; its Fix opens the Shizuku setup.
        rule.onAllNodes(hasText("Fix")).onLast().performScrollTo().performClick()
        show("Shizuku")
        // Opening the Shizuku setup leaves the Values page.
        gone("Shown in this order.")
    }
}
