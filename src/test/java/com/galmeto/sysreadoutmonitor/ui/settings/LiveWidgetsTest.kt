/*
 * Exercises the Live widgets page against Robolectric's shadow AppWidgetManager. The bound widget
 * and the pin-support flag are set before the activity opens. The first test follows a placed
 * widget's Edit link and the consent dialog that guards Live updates. The second checks what the
 * page leaves out when pinning is unsupported, and the warning it shows when notifications are
 * blocked. Prefs are reset before each test by SettingsUi.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galmeto.sysreadoutmonitor.widget.GaugeWidget
import com.galmeto.sysreadoutmonitor.widget.WidgetConfigActivity
import com.galmeto.sysreadoutmonitor.widget.WidgetService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Live widgets page. */
@RunWith(RobolectricTestRunner::class)
class LiveWidgetsTest : SettingsUi() {

    /**
     * A getter, so each use wraps the manager of the current test's application.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    @Test
    fun placedWidgetEditsAndLiveUpdatesAskConsentThenOpenBackground() {
        // Widget id 7 is bound to GaugeWidget. The page lists it as Number 7 and passes 7 to the
        // config activity.
        widgets.addBoundWidget(7, AppWidgetProviderInfo().apply { provider = ComponentName(app, GaugeWidget::class.java) })
        widgets.setRequestPinAppWidgetSupported(true)
        val activity = open(Route.PAGES_WIDGETS).get()
        show("Gauge widget")
        show("Number 7")
        click("Edit")
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(WidgetConfigActivity::class.java.name, edit.component?.className)
        assertEquals(7, edit.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        click("Add graph")
        // Without consent, Live updates asks for it first; Cancel leaves everything off.
        click("Live updates")
        show("For widgets:")
        rule.onNodeWithText("Cancel").performClick()
        show("Live updates")
        // Reads the stored prefs rather than the UI; after Cancel neither flag may be set.
        assertFalse(prefs().backgroundAccepted || prefs().widgetsEnabled)
        click("Live updates")
        rule.onNodeWithText("Switch on").performClick()
        until { it.backgroundAccepted && it.widgetsEnabled }
        // Switching widgets on must start WidgetService. The wait polls the shadow's
        // started-service queue until it matches.
        rule.waitUntil(5_000) { shadowOf(app).nextStartedService?.component?.className == WidgetService::class.java.name }
        // With consent, the switch opens Background activity.
        click("Live updates")
        // Consent is now stored, so this tap toggles the switch off without a dialog.
        until { !it.widgetsEnabled }
        click("Live updates")
        until { it.widgetsEnabled }
        show("Background activity")
        show("Delete history")
    }

    @Test
    fun blockedWarningOnlyWhileWidgetsAreOnAndNoAddWithoutPinning() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        widgets.setRequestPinAppWidgetSupported(false)
        open(Route.PAGES_WIDGETS)
        show("No widget placed yet.")
        assertEquals(0, rule.onAllNodes(hasText("Add digits")).fetchSemanticsNodes().size)
        // The true argument makes this a substring match, so any text containing the phrase counts
        // as the warning.
        assertEquals(0, rule.onAllNodes(hasText("Notifications are blocked", true)).fetchSemanticsNodes().size)
        // Widgets are switched on by writing prefs directly, which skips the dialog; the warning
        // must then appear.
        app.updatePrefs { it.copy(widgetsEnabled = true) }
        show("Notifications are blocked. The service has no visible notification.")
    }
}
