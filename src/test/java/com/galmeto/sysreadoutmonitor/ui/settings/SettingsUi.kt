package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** What the settings tests share: the settings activity opened as a user would, and the stored prefs. */
abstract class SettingsUi {

    @get:Rule
    val rule = createEmptyComposeRule()

    val app: SrmApp get() = ApplicationProvider.getApplicationContext()

    /** Each test starts from the defaults, with this test's application (see freshApp). */
    @Before
    fun defaults() {
        freshApp()
    }

    /** SettingsActivity started by the intent AccessReader makes for [route] and [feature]. */
    fun open(route: Route = Route.ROOT, feature: Feature? = null): ActivityController<SettingsActivity> =
        Robolectric.buildActivity(SettingsActivity::class.java, AccessReader.intent(app, route, feature)).setup()

    fun prefs(): MonitorPrefs = runBlocking { app.loadedPrefs() }

    /** Waits until the prefs the screens read satisfy [check] (a tap's write lands a little later). */
    fun until(check: (MonitorPrefs) -> Boolean) = rule.waitUntil(5_000) { app.prefs.value?.let(check) == true }

    fun show(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
}
