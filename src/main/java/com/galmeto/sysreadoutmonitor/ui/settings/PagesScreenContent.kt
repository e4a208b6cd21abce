/*
 * Renders the page list of the settings pages screen from a MonitorPrefs snapshot and draws
 * nothing while prefs is null. A header row holds a hint and a button that flips editOrder. Every
 * page in the stored order gets a row, hidden pages included. In edit mode a row has a drag
 * handle, the name and up and down arrow buttons. Otherwise the whole row is a switch-role toggle
 * that also carries accessibility move actions. The dragging, dragY and rowPx states are shared by
 * all rows, so only the held row lifts and follows the pointer. Every change to the order or
 * visibility goes through SettingsViewModel.update or movePage.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.widget.SettingsCallbacks
import kotlinx.coroutines.CoroutineScope

/**
 * Column content as a composable function value. All state is passed in from outside, so each
 * recomposition reads the current values.
 */
internal class PagesScreenContent(
    private val prefs: MonitorPrefs?,
    private val editOrder: MutableState<Boolean>,
    private val model: SettingsViewModel,
    private val scope: CoroutineScope,
    private val dragging: MutableState<Page?>,
    private val rowPx: MutableIntState,
    private val dragY: MutableFloatState,
    private val snackbar: SnackbarHostState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(column: ColumnScope) {
        // Until prefs are loaded this returns at once and adds nothing to the column.
        val snapshot = prefs ?: return
        val editing = editOrder.value
        val order = snapshot.order
        val hidden = snapshot.hidden
        // shown arranges every page with an empty hidden set, so hidden pages still get a row and
        // can be switched back on. visible is the same arrangement with the hidden set applied,
        // and membership in it decides whether a row reads as on.
        val shown = Page.arrange(order, emptySet())
        val visible = Page.arrange(order, hidden)
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = SidePadding, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                if (editing) "Use the arrows to move a page." else "Drag to move. Switch to hide.",
                // The hint column flexes, so a long string wraps inside it
                // instead of pushing the "Edit order" button off-screen.
                modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(
                onClick = { editOrder.value = !editOrder.value },
                modifier = Modifier.heightIn(min = Target),
            ) {
                with(PagesScreenEditLabel(editOrder)) { EditLabel() }
            }
        }
        // Indices come from shown, so the arrow bounds and drag targets count hidden rows as well.
        // For example, with one visible page, that page's row is disabled while hidden rows stay
        // enabled.
        shown.forEachIndexed { index, page ->
            val on = page in visible
            // A shown page can be hidden only while another page stays visible.
            val interactive = !on || Page.arrange(order, hidden).let { page in it && it.size > 1 }
            // Only the row whose page equals dragging.value is drawn above its neighbours and
            // shifted by dragY. Other rows stay where the layout put them.
            val held = dragging.value == page
            val liftModifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                // Each row's height in pixels turns the drag distance
                // into a row count.
                .onSizeChanged { rowPx.intValue = it.height }
                .zIndex(if (held) 1f else 0f)
                .graphicsLayer(SettingsCallbacks(held, dragY).unsafe<GraphicsLayerScope.() -> Unit>())
            // Keying pointerInput on page and shown restarts the gesture detector when the order
            // changes, so the index and list that handleDrag captured stay current.
            val handleModifier = Modifier.size(Target).pointerInput(page, shown) {
                handleDrag(page, dragging, dragY, index, shown, model, rowPx)
            }
            // Edit mode replaces the row toggle with explicit arrow buttons. The drag handle stays
            // available in both modes.
            if (editing) {
                Row(
                    modifier = liftModifier.padding(start = SidePadding),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    DragHandle(handleModifier)
                    Spacer(Modifier.width(8.dp))
                    PageName(page = page, checked = on, enabled = interactive, modifier = Modifier.weight(1f))
                    // Up is disabled on the first row and Down on the last, so these buttons never
                    // ask movePage to go past either end.
                    IconButton(
                        onClick = { PagesScreenMoveAction(model, page, 0)() },
                        modifier = Modifier.size(Target),
                        enabled = index > 0,
                    ) {
                        with(PagesScreenMoveIcon(page)) {
                            Up()
                        }
                    }
                    IconButton(
                        onClick = { PagesScreenMoveAction(model, page, 1)() },
                        modifier = Modifier.size(Target),
                        enabled = index < shown.lastIndex,
                    ) {
                        PagesScreenMoveIcon(page).Down()
                    }
                    Spacer(Modifier.width(8.dp))
                }
            } else {
                // The row itself is the accessible toggle, announced as a switch.
                val moveActions = buildList {
                    // A move action is offered only where that move is possible, matching the
                    // arrow buttons' bounds. Kinds 2 and 3 return true, which the cast turns into
                    // the action's handled result.
                    if (index > 0) add(
                        CustomAccessibilityAction("Move up") { PagesScreenMoveAction(model, page, 2)() as Boolean },
                    )
                    if (index < shown.lastIndex) add(
                        CustomAccessibilityAction("Move down") { PagesScreenMoveAction(model, page, 3)() as Boolean },
                    )
                }
                // The toggle passes on, the value at composition, to PagesScreenSelectAction. The
                // undo snackbar therefore appears only when a page that was on is switched off.
                Row(
                    modifier = liftModifier
                        .toggleable(
                            value = on,
                            enabled = interactive,
                            role = Role.Switch,
                            onValueChange = PagesScreenSelectAction(model, page, on, scope, snackbar),
                        )
                        // Custom move actions let TalkBack users reorder
                        // without the drag handle.
                        .semantics { customActions = moveActions }
                        .padding(start = SidePadding, end = SidePadding),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    DragHandle(handleModifier)
                    Spacer(Modifier.width(8.dp))
                    PageName(page = page, checked = on, enabled = interactive, modifier = Modifier.weight(1f))
                    // The trailing spacer matches SidePadding, so the switch sits apart from the
                    // name, which takes all the remaining width.
                    Spacer(Modifier.width(SidePadding))
                    // The switch is presentation-only: the row already
                    // owns activation and accessibility semantics.
                    Switch(
                        checked = on,
                        onCheckedChange = null,
                        enabled = interactive,
                    )
                }
            }
        }
    }
}
