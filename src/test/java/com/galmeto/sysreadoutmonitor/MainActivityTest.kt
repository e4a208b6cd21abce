/*
 * Robolectric tests that drive MainActivity and read its Compose tree through an empty compose
 * rule. Each check first writes a MonitorPrefs into the app's store with prefs(). It then builds
 * the activity with or without a page extra and asserts which tab is selected and which texts or
 * click actions exist. Every activity is closed by use before the next one opens, so the rule only
 * sees one composition at a time. The shell test also hands in a ShizukuServerStandIn and stops it
 * in finally, whatever the outcome.
 */
package com.galmeto.sysreadoutmonitor

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasNoClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.stubs.ShizukuServerStandIn
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher opens on the page a widget tap names, else the last page, in the user's order. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The empty rule launches nothing itself: Robolectric.buildActivity creates the activities,
     * and the rule only finds nodes in whatever composition is showing.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SrmApp>()

    /**
     * Returns the loaded prefs once the update has run, so the activity built next starts from p
     * and not from an earlier test's settings.
     */
    private fun prefs(p: MonitorPrefs) = runBlocking {
        app.updatePrefs { p }
        app.loadedPrefs()
    }

    /**
     * setup() takes the activity through create, start and resume, so its content is composed
     * before the first assertion.
     */
    private fun open(page: String?) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { if (page != null) putExtra(MainActivity.PAGE, page) },
    ).setup()

    @Test
    fun opensTheTappedPageThenTheLastPageAndTheSettings() {
        // The tapped page "dns" wins over lastPage "activity", and "cpu" is hidden, so it gets no
        // tab.
        prefs(MonitorPrefs(order = listOf("net"), hidden = setOf("cpu"), rememberPage = true, lastPage = "activity"))
        open("dns").use { main ->
            rule.onNodeWithText("DNS").assertIsSelected()
            rule.onNodeWithText("getprop net.dns1", substring = true).assertExists()
            rule.onNodeWithText("CPU").assertDoesNotExist()
            // a later widget tap re-targets the running activity
            main.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.PAGE, "sys"))
            rule.onNodeWithText("System").assertIsSelected()
            rule.onNodeWithContentDescription("Settings").performClick()
            // Robolectric records the started intent instead of launching it, so the target class
            // is read from nextStartedActivity.
            assertEquals(SettingsActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component?.className)
        }
        // No page extra: rememberPage is true and lastPage is "activity", so the Activity tab
        // opens.
        open(null).use { rule.onNodeWithText("Activity").assertIsSelected() }
        // unknown pages are ignored; without "Open on the last page" the first page in the order opens
        prefs(MonitorPrefs(order = listOf("net"), lastPage = "activity"))
        // lastPage is still "activity" but unused here; "nope" matches no page, so "net", the
        // first in the order, opens as Network.
        open("nope").use { rule.onNodeWithText("Network").assertIsSelected() }
    }

    /**
     * Output arrives asynchronously, so this polls for up to ten seconds; substring matching lets
     * one check cover several transcript lines.
     */
    private fun shows(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Commands typed on the Shell page run through the shell; a page's command line runs there too. */
    @Test
    fun shellPageRunsTypedCommandsAndCommandLineTaps() {
        // The main looper is idled so work queued by handIn runs before the Shell page opens.
        val server = ShizukuServerStandIn(app.packageName).handIn()
        shadowOf(Looper.getMainLooper()).idle()
        try {
            prefs(MonitorPrefs())
            open("shell").use {
                // The input field is the only node on the page that accepts text input.
                val field = rule.onNode(hasSetTextAction())
                field.performTextInput("echo hello")
                field.performImeAction()
                shows("$ echo hello\nhello\n")
                // Output without a final newline still ends its line.
                field.performTextInput("printf second")
                // A hardware Enter runs the command just as the IME action does.
                field.performKeyInput { pressKey(Key.Enter) }
                shows("hello\n$ printf second\nsecond\n")
                // An empty field runs nothing.
                field.performImeAction()
                rule.waitForIdle()
                // If the empty field had run, a bare "$ " prompt line would appear in the
                // transcript.
                rule.onNode(hasText("$ \n", substring = true)).assertDoesNotExist()
                rule.onNodeWithText("System").performScrollTo().performClick()
                // Tapping a command line on another page switches to Shell and appends its output
                // after the earlier "second" line.
                rule.onNodeWithText("[user@phone ~]$ cat /proc/meminfo").performClick()
                shows("second\n$ cat /proc/meminfo\nMemTotal:")
                rule.onNodeWithText("Shell").assertIsSelected()
            }
            // With the Shell page hidden, a command line is no shortcut.
            prefs(MonitorPrefs(hidden = setOf("shell")))
            open("sys").use { rule.onNodeWithText("[user@phone ~]$ cat /proc/meminfo").assert(hasNoClickAction()) }
        } finally {
            server.stop()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
