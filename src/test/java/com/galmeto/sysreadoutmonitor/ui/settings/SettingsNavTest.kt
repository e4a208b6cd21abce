package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.widget.WidgetService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings home, push and pop, re-targeting by a new intent, notices as snackbars. */
@RunWith(RobolectricTestRunner::class)
class SettingsNavTest : SettingsUi() {

    @Test
    fun homeOpensScreensBackReturnsNewIntentRetargets() {
        val controller = open()
        val activity = controller.get()
        show("12 sp text, refresh every 2 s")
        show("Status-bar value off · Readout off")
        app.updatePrefs { it.copy(textSp = 14.5f) }
        show("14.5 sp text")
        click("Live widgets")
        show("Placed widgets")
        // The top bar's back arrow, described for screen readers.
        rule.onNodeWithContentDescription("Navigate up").performClick()
        show("DNS monitor off")

        // A swiped-away status value is told once, and the reason is cleared.
        app.updatePrefs { it.copy(dismissedNotice = "status") }
        show("You swiped the status-bar value away, so it is off.")
        until { it.dismissedNotice == null }

        // A later intent replaces the stack with the chain to its route: consent, then Background, then home.
        controller.newIntent(AccessReader.intent(app, Route.BACKGROUND_CONSENT, Feature.STATUS_BAR))
        show("For the status-bar value")
        activity.onBackPressedDispatcher.onBackPressed()
        show("Delete history")
        activity.onBackPressedDispatcher.onBackPressed()
        show("Pages and display")
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wantedServiceNotRunningOffersStartNow() {
        app.updatePrefs { it.copy(backgroundAccepted = true, consentVersion = 1, widgetsEnabled = true) }
        open()
        show("Switched on, not running")
        assertEquals(null, shadowOf(app).peekNextStartedService())
        click("Start now")
        assertEquals(WidgetService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun extrasOpenTheirScreenAndSurviveRecreation() {
        // parse trims slashes and case, refuses overlong paths and falls back to the home screen.
        assertEquals(Route.PAGES_DISPLAY, AccessReader.parse(" /Display/ "))
        assertEquals(Route.ROOT, AccessReader.parse("display".padEnd(65, ' ')))
        assertEquals(Route.ROOT, AccessReader.parse(null))

        val deep = open(Route.BACKGROUND_CONSENT, Feature.READOUT)
        show("For the permanent readout")
        // Opened at a deep route, Back leaves the settings.
        deep.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(deep.get().isFinishing)
        deep.pause().stop().destroy()

        // The stack (as paths) and the feature (as its wire name) come back after recreation.
        val controller = open()
        click("Notifications")
        click("Permanent readout")
        show("For the permanent readout")
        controller.recreate()
        show("For the permanent readout")
        controller.get().onBackPressedDispatcher.onBackPressed()
        show("Lock screen")
    }
}
