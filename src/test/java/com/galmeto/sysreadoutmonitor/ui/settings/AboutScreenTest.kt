/*
 * Opens the settings activity on the About route and uses it as a user would: it checks the
 * version text, the Manual link's view intent, the clipboard text from Copy settings and the font
 * licence page. A second test calls the screen's copy action directly on a view model, after prefs
 * and widgets have been set and loaded, and checks individual lines of the copied text.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.compose.material3.SnackbarHostState
import com.galmeto.sysreadoutmonitor.widget.WidgetKind
import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** About, its links, Copy settings and the font licence. */
@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = freshApp()

    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * runCatching because performScrollTo fails on nodes outside a scrollable container; the tap
     * still follows.
     */
    private fun click(text: String) = rule.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()

    @Test
    fun aboutOpensLinksCopiesSettingsAndShowsTheFontLicence() {
        val scenario = ActivityScenario.launch<SettingsActivity>(AccessReader.intent(app, Route.ABOUT_ABOUT))
        waitText("What is new in 0.2.0")
        rule.onNodeWithText("0.2.0").assertExists()

        click("Manual")
        // Robolectric records the started intent instead of opening a browser, so its action and
        // data can be checked.
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://code.example/sysreadout/SysReadout-Monitor/blob/main/docs/MANUAL.md", link.dataString)

        click("Copy settings as text")
        waitText("Settings copied")
        val text = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // On a fresh app no consent has been given, and the text opens with the config header.
        assertTrue(text, text.startsWith("# srm.conf · SR Monitor 0.2.0\n") && "consent = not given" in text)

        click("Font licence")
        waitText("Hack 3.003, as shipped by Debian", substring = true)
        scenario.close()
    }

    @Test
    fun settingsTextListsHiddenPagesAnOldConsentAndWidgetsById() {
        runBlocking {
            // Accepted with consentVersion 0 should appear as consent from an old version.
            app.updatePrefs { it.copy(textSp = 13.5f, hidden = setOf("cpu"), backgroundAccepted = true, consentVersion = 0) }
            app.updateWidgets { mapOf(7 to WidgetPrefs(WidgetKind.GRAPH), 3 to WidgetPrefs(WidgetKind.DIGITS)) }
            app.loadedPrefs()
            app.loadedWidgets()
        }
        // The action reads app.prefs and app.widgets, so this waits until both flows carry the new
        // values.
        rule.waitUntil(5_000) { app.prefs.value?.textSp == 13.5f && app.widgets.value?.size == 2 }
        // Unconfined runs launched work in the calling thread up to its first suspension, so the
        // copy can happen within invoke.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        AboutScreenActionLambda(SettingsViewModel(app), app, scope, SnackbarHostState(), 0).invoke()
        scope.cancel()
        val text = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        for (line in listOf("text_size = 13.5sp", "hidden = cpu", "consent = accepted (old version 0)", "kind = graph")) {
            // Wrapping the line in newlines requires a whole line, not a fragment.
            assertTrue(line + "\n" + text, "\n$line\n" in text)
        }
        // Widget 3 must be present and come before widget 7, though the map lists 7 first, so
        // widgets are written in id order.
        assertTrue(text, "pages = sys, cpu," in text && text.indexOf("[widget 3]") in 0 until text.indexOf("[widget 7]"))
    }
}
