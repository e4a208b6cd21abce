/*
 * The lowered settings code runs on the real runtime: the theme follows the
 * system's night mode, and lowered bodies (SettingsScaffold's Box/Column body, the consent row,
 * a ComposableSingletons label, the segmented row) draw their texts and react to clicks.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Each test launches SettingsActivity and replaces its content, so the composables run inside the
 * app's own activity and window.
 */
@RunWith(RobolectricTestRunner::class)
class LoweredSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** Shows [content] in the app's own settings activity. */
    private fun show(content: @Composable () -> Unit) {
        // setContent replaces whatever the activity had drawn on its own.
        ActivityScenario.launch(SettingsActivity::class.java).onActivity { it.setContent(content = content) }
    }

    @Test fun themeIsLightByDay() {
        // Captured from inside the composition. waitForIdle lets the first composition finish
        // before the value is read.
        var background = 0
        show { SettingsTheme { background = MaterialTheme.colorScheme.background.toArgb() } }
        rule.waitForIdle()
        // The default configuration has no night qualifier, so the light scheme applies.
        assertEquals(0xFFFCFCFC.toInt(), background)
    }

    /**
     * The night qualifier puts Robolectric's configuration into night mode, and SettingsTheme
     * follows it.
     */
    @Test @Config(qualifiers = "night") fun themeIsDarkAtNight() {
        var background = 0
        show { SettingsTheme { background = MaterialTheme.colorScheme.background.toArgb() } }
        rule.waitForIdle()
        assertEquals(0xFF232627.toInt(), background)
    }

    @Test fun loweredBodiesDrawAndClick() {
        // Held outside the composition so the test can read the click's effect directly, and the
        // row recomposes with the new selection.
        val interval = mutableStateOf(2)
        show {
            SettingsTheme {
                SettingsScaffold("Background activity") {
                    SegmentedRow("Update interval", listOf(1, 2, 5), interval.value, { "$it s" }, { interval.value = it })
                    // backgroundAccepted is false, so the consent row shows Not given.
                    SettingsScaffoldContent(2, MonitorPrefs(backgroundAccepted = false))
                    // Uses the generated ComposableSingletons lambda directly as the button's
                    // content.
                    TextButton({}, content = ComposableSingletons.BackgroundScreenLambda2)
                }
            }
        }
        rule.onNodeWithText("Background consent").assertExists()
        rule.onNodeWithText("Not given").assertExists()
        rule.onNodeWithText("Delete history").assertExists()
        // The tap passes 5 through the selection lambda. The selected-state check then confirms
        // the row recomposed with the new value.
        rule.onNodeWithText("5 s").performClick()
        rule.waitForIdle()
        assertEquals(5, interval.value)
        rule.onNodeWithText("5 s").assertIsSelected()
    }
}
