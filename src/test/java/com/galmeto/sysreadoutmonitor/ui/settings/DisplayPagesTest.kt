/*
 * Drives the display and Pages settings through the open, show, click and until helpers inherited
 * from SettingsUi. One test walks through the interval, text size slider and font preview, the
 * toggles, hiding with Undo, and the three ways to reorder pages (custom accessibility action,
 * arrow button, drag), each checked through the stored order. The other checks that the last shown
 * page cannot be hidden and that showing a page offers no Undo.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galmeto.sysreadoutmonitor.ui.Hack
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pages and display, and the Pages screen (order by arrows, accessibility actions and drag; hide with Undo). */
@RunWith(RobolectricTestRunner::class)
class DisplayPagesTest : SettingsUi() {

    @Test
    fun displaySettingsAndPageOrder() {
        open(Route.PAGES_DISPLAY)
        show("Refresh interval")
        click("5s")
        until { it.intervalSec == 5 }
        // The slider runs from 8 to 20 with 23 steps, so 25 positions 0.5 sp apart, (20 - 8) / 24;
        // it starts at 12 and is set to 16.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(12f, 8f..20f, 23)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(16f) }
        show("16 sp")
        // The preview follows the slider, in the Hack font.
        val layout = ArrayList<TextLayoutResult>()
        rule.onNodeWithText("[user@phone ~]\$ cat /proc/meminfo")
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // The preview's laid-out style must use the Hack family at the slider's size.
        assertEquals(Hack to 16.sp, layout[0].layoutInput.style.let { it.fontFamily to it.fontSize })
        until { it.textSp == 16f }
        click("Reset to 12")
        until { it.textSp == 12f }
        click("Banner on the sys page")
        click("Open on the last page")
        // Both toggles flip: banner turns off, rememberPage turns on.
        until { !it.banner && it.rememberPage }

        click("Pages")
        click("CPU")
        until { it.hidden == setOf("cpu") }
        // Undo restores the page that was just hidden.
        rule.onNodeWithText("Undo").performClick()
        until { it.hidden.isEmpty() }
        val moves = rule.onNodeWithText("Network").fetchSemanticsNode().config[SemanticsActions.CustomActions]
        // Custom actions run on the UI thread; "Move down" moves Network one place, past activity.
        rule.runOnUiThread { moves.first { it.label == "Move down" }.action() }
        until { it.order.take(4) == listOf("sys", "cpu", "activity", "net") }
        click("Edit order")
        rule.onNodeWithContentDescription("Move sys down").performClick()
        // The arrow swaps sys with the page below it.
        until { it.order.take(2) == listOf("cpu", "sys") }
        // Dragged by its handle a bit over two rows (56 dp each) down, CPU lands two places lower.
        rule.onAllNodesWithContentDescription("Drag to move").onFirst()
            .performTouchInput { swipeDown(centerY, centerY + 2.3f * 56.dp.toPx()) }
        // CPU, first after the swap, moves from index 0 to index 2.
        until { it.order.take(3) == listOf("sys", "activity", "cpu") }
    }

    @Test
    fun lastShownPageStaysAndShowingOffersNoUndo() {
        // Every page but sys is hidden, so System is the last page shown.
        app.updatePrefs { it.copy(hidden = setOf("cpu", "net", "activity", "log", "dns", "shell")) }
        open(Route.PAGES)
        show("Drag to move")
        // The last shown page cannot be hidden, so its row is disabled.
        rule.onNodeWithText("System").assertIsNotEnabled()
        click("DNS")
        until { "dns" !in it.hidden }
        rule.waitForIdle()
        // After idle, no "Page hidden" snackbar exists: showing a page offers no Undo.
        assertEquals(0, rule.onAllNodes(androidx.compose.ui.test.hasText("Page hidden")).fetchSemanticsNodes().size)
        // Hiding DNS again asks to Undo.
        click("DNS")
        show("Page hidden")
    }
}
