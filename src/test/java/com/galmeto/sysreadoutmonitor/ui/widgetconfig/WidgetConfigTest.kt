/*
 * Drives WidgetConfigActivity under Robolectric through its Compose UI, as a user would, and
 * checks the result it returns and what the app stores. Each test binds a widget id to a provider
 * with the shadow AppWidgetManager and launches the activity for a result with that id. It then
 * waits for the screen's title and clicks through tabs, dialogs and sheets. Two text collectors
 * read back what is shown: one walks the Compose semantics trees, the other walks the Android view
 * tree, where the preview hosts the widget's views.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.ui.settings.freshApp
import com.galmeto.sysreadoutmonitor.widget.DigitsWidget
import com.galmeto.sysreadoutmonitor.widget.GaugeWidget
import com.galmeto.sysreadoutmonitor.widget.WidgetConfigActivity
import com.galmeto.sysreadoutmonitor.widget.WidgetKind
import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs
import com.galmeto.sysreadoutmonitor.widget.WidgetService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The widget configuration the launcher opens, driven as a user would: tabs, colours, the
 * live preview, the consent sheet of a new widget, the Shizuku sheet, and the results it returns.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetConfigTest {

    /**
     * The empty rule launches no activity of its own: ActivityScenario starts it, and the rule
     * only finds and drives the Compose content that activity shows.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SrmApp>()
    /**
     * Shadow of the widget manager, used to install providers and bind ids so the activity finds a
     * placed widget.
     */
    private val awm = shadowOf(AppWidgetManager.getInstance(app))

    // Default settings, no widgets, and the view models made with this test's application.
    @Before
    fun fresh() {
        freshApp()
    }

    /**
     * Installs a provider for cls and binds id to it, as a launcher does on placing a widget; it
     * returns id so it can go straight into the launch intent.
     */
    private fun place(id: Int, cls: Class<*>): Int {
        val cn = ComponentName(app, cls)
        awm.addInstalledProvider(AppWidgetProviderInfo().apply { provider = cn })
        awm.bindAppWidgetId(id, cn)
        return id
    }

    /**
     * Gathers every text and content description (prefixed "cd:") from all Compose roots. It uses
     * the unmerged tree, so nested nodes count separately, and serves as a polling condition for
     * waitUntil.
     */
    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "cd:" + it }
            n.children.forEach(::walk)
        }
        // If fetching the roots fails, as it can before any Compose content exists, the list comes
        // back empty and waitUntil simply polls again.
        runCatching { rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk) }
        return out
    }

    /**
     * Gathers the text of shown TextViews in the activity's window; the preview's hosted widget
     * views are plain Android views that the semantics walk does not reach.
     */
    private fun texts(scenario: ActivityScenario<*>): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // isShown is false when the view or any parent is hidden, so a label switched off in
            // the preview is not collected.
            if (v is TextView && v.isShown) out += v.text.toString()
            if (v is ViewGroup) for (k in 0 until v.childCount) walk(v.getChildAt(k))
        }
        scenario.onActivity { walk(it.window.decorView) }
        return out
    }

    @Test
    fun newWidgetIsEditedPreviewedAndAddedAfterConsent() {
        // Id 21 has no stored prefs, so the activity treats it as a new widget, which is what
        // brings up the consent sheet later.
        val id = place(21, DigitsWidget::class.java)
        val scenario = ActivityScenario.launchActivityForResult<WidgetConfigActivity>(
            Intent(app, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        rule.waitUntil(10_000) { texts().contains("Digits widget") }
        // values: add a metric; the preview hosts the widget's views with it
        rule.onNodeWithText("Swap used").performScrollTo().performClick()
        // Polling the view tree waits until the preview has been rebuilt with the added metric.
        rule.waitUntil(10_000) { "Swap" in texts(scenario) }
        // layout: labels off, the Light preset
        rule.onNodeWithText("Layout").performClick()
        rule.onNodeWithText("Show labels").performScrollTo().performClick()
        rule.onNodeWithText("Light").performScrollTo().performClick()
        // colours: a palette swatch for the accent, a custom colour for the text
        rule.onNodeWithText("Colours").performClick()
        rule.onNodeWithText("Accent").performClick()
        // The swatch is found by its content description, which names the colour together with its
        // hex value.
        rule.onNodeWithContentDescription("Breeze green, #11D116").performClick()
        rule.onNodeWithText("Text").performClick()
        rule.onNodeWithText("Custom colour").performClick()
        // The custom colour dialog's one editable field takes the hex value; replacement clears
        // whatever it held first.
        rule.onNode(hasSetTextAction()).performTextReplacement("#123456")
        rule.onNodeWithText("OK").performClick()
        // Lets the dialog close and the chosen colour settle before the next click.
        rule.waitForIdle()
        // a new widget without consent gets the consent sheet first
        rule.onNodeWithText("Add widget").performClick()
        rule.onNodeWithText("Accept, switch on").performScrollTo().performClick()
        // A launcher takes RESULT_OK carrying the same widget id as confirmation that the widget
        // is configured.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val stored = runBlocking { app.loadedWidgets() }[id]
        // Expected: the Digits defaults with "swap" appended, labels off, the Light preset's
        // background 0xFCFCFC, the custom text 0x123456 and the swatch accent 0x11D116.
        assertEquals(WidgetPrefs(WidgetKind.DIGITS).copy(metrics = WidgetKind.DIGITS.defaults + "swap", labels = false,
            background = 0xFCFCFC, text = 0x123456, accent = 0x11D116), stored)
        val prefs = runBlocking { app.loadedPrefs() }
        // Accepting the sheet both enables widgets and marks the service as wanted.
        assertTrue(prefs.widgetsEnabled && prefs.serviceWanted)
        // the widgets are refreshed: with consent and widgets on, that starts the service
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        // peekNextStartedService only looked; nextStartedService takes the intent and checks it
        // targets WidgetService.
        assertEquals(WidgetService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun shizukuValueOpensItsSheetAndCloseCancels() {
        val gauge = WidgetPrefs(WidgetKind.GAUGE)
        // Storing prefs for id 22 before placing it makes this an existing widget; loadedWidgets
        // waits until the store holds them.
        runBlocking { app.updateWidgets { mapOf(22 to gauge) }; app.loadedWidgets() }
        val id = place(22, GaugeWidget::class.java)
        val scenario = ActivityScenario.launchActivityForResult<WidgetConfigActivity>(
            Intent(app, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        rule.waitUntil(10_000) { texts().contains("Gauge widget") }
        rule.onNodeWithText("CPU load").performScrollTo().performClick()
        // Several "Fix" labels can be on screen; onLast takes the last one in node order.
        rule.onAllNodesWithText("Fix").onLast().performScrollTo().performClick()
        // a value that needs Shizuku: Fix opens the Shizuku sheet with the setup steps
        rule.onNodeWithText("Install Shizuku").assertExists()
        Espresso.pressBack()
        // an existing widget saves without the consent sheet, but Close leaves it unchanged
        rule.onNodeWithText("Save").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        // Close cancels the activity, and the stored prefs still equal the original gauge, so the
        // added CPU load was not saved.
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        assertEquals(gauge, runBlocking { app.loadedWidgets() }[id])

        // an id of another app's widget closes at once
        val foreign = ComponentName("org.example.other", "org.example.other.Clock")
        awm.addInstalledProvider(AppWidgetProviderInfo().apply { provider = foreign })
        // Id 23 is bound to another package's provider, so the activity must refuse it.
        awm.bindAppWidgetId(23, foreign)
        val other = ActivityScenario.launchActivityForResult<WidgetConfigActivity>(
            Intent(app, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 23))
        // No click is needed: the result is already set by the time the launch returns.
        assertEquals(Activity.RESULT_CANCELED, other.result.resultCode)
    }
}
