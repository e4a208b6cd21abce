/*
 * Draws a vertical list of integer options as radio rows, one row per entry in options, with label
 * turning each value into its display text. A tap reports the chosen value through onSelect and
 * then sets open to false, so whatever shows this list closes it right after a choice.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

@Composable
private fun SegmentedRowOptions(
    options: List<Int>,
    selected: Int?,
    onSelect: (Int) -> Unit,
    open: MutableState<Boolean>,
    label: (Int) -> String
) {
    FilterObscuredTouches()
    Column(Modifier.selectableGroup()) {
        for (option in options) {
            // A null selected matches no option, so every radio shows unselected. If options holds
            // duplicates, every matching row shows as selected.
            val isSelected = option == selected
            // The whole row is the click target, at least Target tall, so tapping the label works
            // as well as tapping the button.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Target)
                    .selectable(
                        selected = isSelected,
                        role = Role.RadioButton,
                        onClick = {
                            onSelect(option)
                            open.value = false
                        }
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null so the button takes no clicks of its own; the row's selectable
                // handles each tap once.
                RadioButton(
                    selected = option == selected,
                    onClick = null
                )
                Spacer(Modifier.width(SidePadding))
                Text(
                    text = label(option),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}

/** The radio list of [SegmentedRowOptions] in a dialog titled [title]; a pick closes it. */
@Composable
internal fun SegmentedRowDialog(
    title: String,
    options: List<Int>,
    selected: Int?,
    onSelect: (Int) -> Unit,
    open: MutableState<Boolean>,
    label: (Int) -> String,
    confirmButton: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { open.value = false },
        confirmButton = confirmButton,
        title = { Text(title) },
        text = { SegmentedRowOptions(options, selected, onSelect, open, label) },
    )
}
