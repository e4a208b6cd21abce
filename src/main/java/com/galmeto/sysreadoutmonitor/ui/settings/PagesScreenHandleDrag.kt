/*
 * Connects a row's drag handle to the shared drag state. Starting a drag marks the page as held
 * and zeroes the offset. Each move adds its vertical delta, the end settles through
 * PagesScreenDragSettle, and a cancel resets everything without moving the page.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.galmeto.sysreadoutmonitor.page.Page

internal suspend fun PointerInputScope.handleDrag(
    page: Page,
    dragging: MutableState<Page?>,
    dragY: MutableFloatState,
    index: Int,
    order: List<Page>,
    model: SettingsViewModel,
    rowPx: MutableIntState,
) {
    // Consuming each pointer change stops parent scroll containers from also acting on the same
    // gesture. Only the y part of the drag is kept.
    detectDragGestures(
        onDragStart = { dragging.value = page; dragY.floatValue = 0f },
        onDragEnd = PagesScreenDragSettle(index, order, model, page, dragY, rowPx, dragging),
        onDrag = { change, dragAmount ->
            change.consume()
            dragY.floatValue += dragAmount.y
        },
        onDragCancel = { dragging.value = null; dragY.floatValue = 0f },
    )
}
