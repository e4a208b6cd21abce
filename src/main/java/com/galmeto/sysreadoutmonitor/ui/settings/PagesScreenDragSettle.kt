/*
 * Runs when a drag ends. It turns the drag distance into a whole number of rows, clears the shared
 * drag state, and moves the page only if its slot changed.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galmeto.sysreadoutmonitor.page.Page
import kotlin.math.roundToInt

internal class PagesScreenDragSettle(
    private val index: Int,
    private val order: List<Page>,
    private val model: SettingsViewModel,
    private val page: Page,
    private val dragY: MutableFloatState,
    private val rowPx: MutableIntState,
    private val dragging: MutableState<Page?>,
) : () -> Unit {
    override operator fun invoke() {
        // For example, dragY 130 with rowPx 56 gives 2.32, which rounds to 2 rows.
        // coerceAtLeast(1) prevents division by zero before a row has been measured, and the clamp
        // on the next line keeps the target inside the list.
        val rows = (dragY.floatValue / rowPx.intValue.coerceAtLeast(1)).roundToInt()
        val target = (index + rows).coerceIn(0, order.lastIndex)
        dragging.value = null
        dragY.floatValue = 0f
        if (target != index) model.update { moveTo(it, page, target) }
    }
}
