/*
 * Drives the journal logging settings through a real SettingsActivity and checks that each switch
 * writes its flag to the stored prefs and shows the hint or control it depends on. The application
 * comes from freshApp, so each test starts from default prefs. Each tap is followed by a wait on
 * app.prefs, because the write lands asynchronously. The order of taps matters: Include warnings
 * stays disabled until Logcat events is on.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The event journal settings. */
@RunWith(RobolectricTestRunner::class)
class JournalScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Runs when JUnit creates the test instance, so the defaults are restored before the test
     * launches any activity.
     */
    private val app = freshApp()

    /**
     * Polls for up to 5 s. A state that is still null counts as not matching, because null?.let
     * gives null, not true.
     */
    private fun waitPrefs(check: (MonitorPrefs) -> Boolean) = rule.waitUntil(5_000) { app.prefs.value?.let(check) == true }

    private fun waitText(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Tries to scroll first but swallows a failure, so nodes outside a scrollable container can
     * still be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()

    @Test
    fun journalSwitchesStoreTheirSettingsAndShowWhatTheyNeed() {
        val scenario = ActivityScenario.launch<SettingsActivity>(AccessReader.intent(app, Route.JOURNAL_LOGGING))
        waitText("Event sources")
        click("Services")
        waitPrefs { it.evServices }
        waitText("Needs Shizuku")
        click("DNS lookups")
        waitPrefs { it.evDns }
        waitText("Needs DNS monitor")
        click("Notifications")
        waitPrefs { it.evNotif }
        click("Grant")
        scenario.onActivity {
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }
        click("Show notification titles")
        waitPrefs { it.notifTitles }

        // Checked before Logcat events is switched on, because the warnings option depends on it.
        rule.onNodeWithText("Include warnings").assertIsNotEnabled()
        click("Logcat events")
        waitPrefs { it.evLogcat }
        click("Include warnings")
        waitPrefs { it.logcatWarnings }
        // Finds the toggleable sibling of the label, so the tap hits the switch itself. The wait
        // then expects hideRisky to end up false.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Hide sensitive events"))).performScrollTo().performClick()
        waitPrefs { !it.hideRisky }
        scenario.close()
    }
}
