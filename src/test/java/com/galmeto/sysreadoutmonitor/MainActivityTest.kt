package com.galmeto.sysreadoutmonitor

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2: the launcher opens on the page a widget tap names, else the last page, in the user's order. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SrmApp>()

    private fun prefs(p: MonitorPrefs) = runBlocking {
        app.updatePrefs { p }
        app.loadedPrefs()
    }

    private fun open(page: String?) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { if (page != null) putExtra(MainActivity.PAGE, page) },
    ).setup()

    @Test
    fun opensTheTappedPageThenTheLastPageAndTheSettings() {
        prefs(MonitorPrefs(order = listOf("net"), hidden = setOf("cpu"), rememberPage = true, lastPage = "activity"))
        open("dns").use { main ->
            rule.onNodeWithText("DNS").assertIsSelected()
            rule.onNodeWithText("getprop net.dns1", substring = true).assertExists()
            rule.onNodeWithText("CPU").assertDoesNotExist()
            // a later widget tap re-targets the running activity
            main.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.PAGE, "sys"))
            rule.onNodeWithText("System").assertIsSelected()
            rule.onNodeWithContentDescription("Settings").performClick()
            assertEquals(SettingsActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component?.className)
        }
        open(null).use { rule.onNodeWithText("Activity").assertIsSelected() }
        // unknown pages are ignored; without "Open on the last page" the first page in the order opens
        prefs(MonitorPrefs(order = listOf("net"), lastPage = "activity"))
        open("nope").use { rule.onNodeWithText("Network").assertIsSelected() }
    }
}
