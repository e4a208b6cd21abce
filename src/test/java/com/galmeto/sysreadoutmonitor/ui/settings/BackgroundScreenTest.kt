/*
 * Drives the Background settings screen and the consent screen through taps and checks the effects
 * on prefs, started and stopped services and the history files. Prefs are written and loaded
 * before the activity opens, so the screen first shows that state; the tests then wait on the
 * prefs flow, since taps update it asynchronously. Two tests pin the order between a queued
 * history clear and a WidgetService that is busy or destroyed, using WidgetService.pendingClear as
 * the shared flag that Background.clearHistory honours and resets.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.provider.Settings
import android.view.InputDevice
import android.view.MotionEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.widget.Background
import com.galmeto.sysreadoutmonitor.widget.WidgetService
import com.galmeto.sysreadoutmonitor.widget.Widgets
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Background activity screen and the consent screen, used as a user would. */
@RunWith(RobolectricTestRunner::class)
class BackgroundScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = freshApp()

    /**
     * Waits for the update and the reload, then returns the loaded prefs, so setPrefs { it } just
     * reads them.
     */
    private fun setPrefs(t: (MonitorPrefs) -> MonitorPrefs) = runBlocking { app.updatePrefs(t); app.loadedPrefs() }

    /**
     * Passes only once prefs are loaded and the check holds; null prefs count as not yet.
     */
    private fun waitPrefs(check: (MonitorPrefs) -> Boolean) = rule.waitUntil(5_000) { app.prefs.value?.let(check) == true }

    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls to [text] where it sits in a scrolled column (not in a dialog or bar), then taps it. */
    private fun click(text: String) = rule.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()

    @Test
    fun backgroundScreenStartsSetsClearsAndWithdraws() {
        // 3000 bytes of history show below as "3.0 kB", 3000 / 1000.
        val bin = File(Widgets.historyDir(app), "recent.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000)) }
        // Consent and widgets are on but no service has started, hence "Switched on, not running".
        setPrefs { it.copy(backgroundAccepted = true, consentVersion = 1, widgetsEnabled = true) }
        val scenario = ActivityScenario.launch<SettingsActivity>(AccessReader.intent(app, Route.BACKGROUND))
        waitText("Switched on, not running")
        rule.onNodeWithText("Uses the service: widgets").assertExists()

        rule.onNodeWithText("Start now").performClick()
        // Start now starts WidgetService; Robolectric records the start instead of running it.
        assertEquals(WidgetService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A button keeps its label when its content redraws after a tap.
        rule.onNodeWithText("Start now").assertExists()
        click("5s")
        waitPrefs { it.widgetIntervalSec == 5 }
        click("Keep the processor awake")
        // The first tap opens a confirmation; "Keep awake" confirms and sets widgetWakeLock.
        click("Keep awake")
        waitPrefs { it.widgetWakeLock }
        click("Unrestricted battery use")
        scenario.onActivity {
            // The battery settings intent is recorded on the activity's shadow, which is why this
            // check runs inside onActivity.
            assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }

        rule.onNodeWithText("24 hours, 3.0 kB, on this phone only").assertExists()
        click("Delete history")
        click("Delete")
        waitText("24 hours, 0 B, on this phone only")
        // Deleting removes the file and the size line drops to 0 B.
        assertFalse(bin.exists())

        // A created service, so withdrawing has a running service to stop.
        val service = Robolectric.buildService(WidgetService::class.java).create()
        try {
            click("Switch off everything and withdraw consent")
            click("Cancel")
            // Cancel closes the dialog and leaves everything as it was.
            rule.onNodeWithText("Switch off everything and withdraw consent").assertExists()
            click("Switch off everything and withdraw consent")
            click("Withdraw")
            // Withdraw clears consent and the wish for the service, then stops WidgetService.
            waitPrefs { !it.backgroundAccepted && !it.serviceWanted }
            rule.waitUntil(5_000) { shadowOf(app).nextStoppedService?.component?.className == WidgetService::class.java.name }
        } finally {
            // In finally so the service is torn down even when a wait times out.
            service.destroy()
        }
        scenario.close()
    }

    @Test
    fun historyIsDeletedWhenTheServiceStopsBeforeItsClearRan() {
        val bin = File(Widgets.historyDir(app), "recent.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000)) }
        setPrefs { it.copy(backgroundAccepted = true, consentVersion = 1, widgetsEnabled = true) }
        val service = Robolectric.buildService(WidgetService::class.java).create()
        // The service is busy with a reading, so the clear waits behind it.
        val busy = CountDownLatch(1)
        // await blocks its thread until countDown, keeping the service's scope busy so the clear
        // queues behind it.
        service.get().scope.launch { busy.await() }
        val scenario = ActivityScenario.launch<SettingsActivity>(AccessReader.intent(app, Route.BACKGROUND))
        waitText("24 hours, 3.0 kB, on this phone only")
        click("Delete history")
        click("Delete")
        // The service is destroyed while the clear is still queued; the file must be deleted
        // anyway.
        service.destroy()
        busy.countDown()
        waitText("24 hours, 0 B, on this phone only")
        // Both the file and the pending flag are gone, so the clear ran once and reset the flag.
        assertFalse(bin.exists() || WidgetService.pendingClear.get())
        scenario.close()
    }

    @Test
    fun consentScreenIgnoresAnObscuredTapAndSwitchesTheFeatureOn() {
        val scenario = ActivityScenario.launch<SettingsActivity>(AccessReader.intent(app, Route.BACKGROUND_CONSENT, Feature.WIDGETS))
        waitText("For widgets:", substring = true)
        waitText("Battery use: about 0.7 % of one CPU core", substring = true)
        // A tap through another app's overlay: the window marks its events obscured.
        val at = rule.onNodeWithText("Switch on").fetchSemanticsNode().boundsInWindow.center
        scenario.onActivity { activity ->
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // A down and an up at the same point, both carrying FLAG_WINDOW_IS_OBSCURED as a
                // tap through an overlay would.
                val event = MotionEvent.obtain(0L, 10L, action, 1, arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_FINGER }),
                    arrayOf(MotionEvent.PointerCoords().apply { x = at.x; y = at.y }), 0, 0, 1f, 1f, 0, 0,
                    InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.FLAG_WINDOW_IS_OBSCURED)
                activity.window.decorView.dispatchTouchEvent(event)
            }
        }
        rule.waitForIdle()
        // The obscured tap changed nothing; reading prefs through setPrefs { it } shows consent
        // still off.
        assertFalse(setPrefs { it }.backgroundAccepted)
        click("Switch on")
        // A normal tap accepts consent at version 1 or later and switches on the feature the route
        // named.
        waitPrefs { it.backgroundAccepted && it.consentVersion >= 1 && it.widgetsEnabled }
        scenario.close()
    }

    @Test
    fun clearHistoryDeletesOnlyWhenAskedAndOnlyHistoryFiles() {
        val dir = Widgets.historyDir(app).apply { mkdirs() }
        val files = listOf("mem.bin", "mem.bin.tmp", "notes.txt").map { File(dir, it).apply { writeText("x") } }
        runBlocking { Background.clearHistory(app) }
        // With pendingClear unset, clearHistory deletes nothing.
        assertTrue(files.all { it.exists() })
        WidgetService.pendingClear.set(true)
        runBlocking { Background.clearHistory(app) }
        // With the flag set, the .bin and .bin.tmp files go but notes.txt stays.
        assertEquals(listOf(false, false, true), files.map { it.exists() })
        // The clear also resets the flag it acted on.
        assertFalse(WidgetService.pendingClear.get())
    }
}
