package com.galmeto.sysreadoutmonitor.ui.settings

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galmeto.sysreadoutmonitor.data.Consent
import com.galmeto.sysreadoutmonitor.data.ReadoutLock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6: the Notifications page and the readout's Values page. */
@RunWith(RobolectricTestRunner::class)
class NotificationsPageTest : SettingsUi() {

    private fun switchBeside(label: String) =
        rule.onNode(isToggleable() and hasAnySibling(hasText(label))).performScrollTo().performClick()

    private fun blockNotifications() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)

    @Test
    fun statusValueAsksConsentThenPermissionAndARefusalTurnsItOff() {
        blockNotifications()
        val activity = open(Route.PAGES_NOTIFICATIONS).get()
        switchBeside("Value in the status bar")
        show("For the status-bar value")
        rule.onNodeWithText("Switch on").performClick()
        until { it.statusOn && it.backgroundAccepted }
        show("Value in the status bar")
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        until { !it.statusOn }
        show("Notifications are blocked.")
        rule.onNodeWithText("Settings").performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun valueChoicePreviewInvertLockChannelLineAndReadoutValues() {
        // The readout's channel, hidden in Android settings, gets a line that opens that channel.
        app.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("widgets", "Live readout", NotificationManager.IMPORTANCE_NONE))
        val activity = open(Route.PAGES_NOTIFICATIONS).get()
        show("Hidden in Android settings")
        click("Open Settings")
        assertEquals("widgets", shadowOf(activity).nextStartedActivity.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        show("Value: Memory used")
        click("Value: Memory used")
        click("Battery temperature")
        until { it.statusMetric == "bat_temp" }
        // The preview bars show the normal icon and, inverted, the first critical sample (60 °C).
        show("Value: Battery temperature")
        assertEquals(2, rule.onAllNodes(hasText("60")).fetchSemanticsNodes().size)
        switchBeside("Invert the icon at critical values")
        until { !it.statusInvertCritical }
        gone("60")
        click("Hide")
        until { it.readoutLock == ReadoutLock.HIDE }

        click("Values")
        click("Swap used")
        until { it.notifyMetrics == listOf("bat_level", "mem", "cpu_clock", "swap") }
        rule.onNodeWithContentDescription("Move Swap used up").performScrollTo().performClick()
        until { it.notifyMetrics == listOf("bat_level", "mem", "swap", "cpu_clock") }
        click("Battery level")
        until { it.notifyMetrics == listOf("mem", "swap", "cpu_clock") }
    }

    @Test
    fun readoutWithConsentAsksOnlyThePermissionAndValuesStopAtSix() {
        blockNotifications()
        app.updatePrefs {
            it.copy(
                backgroundAccepted = true, consentVersion = Consent.VERSION,
                notifyMetrics = listOf("bat_level", "bat_temp", "bat_current", "bat_power", "mem"),
            )
        }
        val activity = open(Route.PAGES_NOTIFICATIONS).get()
        click("Permanent readout")
        until { it.readoutOn }
        val ask = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        rule.waitForIdle()
        assertEquals(true, prefs().readoutOn)

        click("Values")
        click("Swap used")
        until { it.notifyMetrics.size == 6 }
        show("The maximum of 6 values is reached.")
        click("Internal storage used")
        rule.waitForIdle()
        assertEquals(6, prefs().notifyMetrics.size)
        // The last value (highest temperature) needs Shizuku; its Fix opens the Shizuku setup.
        rule.onAllNodes(hasText("Fix")).onLast().performScrollTo().performClick()
        show("Shizuku")
        gone("Shown in this order.")
    }
}
