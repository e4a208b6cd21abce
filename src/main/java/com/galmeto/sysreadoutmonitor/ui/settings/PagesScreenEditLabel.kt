/*
 * Draws text from one shared mutable state. EditLabel shows "Done" while the value is true and
 * "Edit order" otherwise, and Caption draws the value itself as a padded body-medium line.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The state holds a Boolean for the edit label and a String for the caption.
internal class PagesScreenEditLabel(private val editOrder: MutableState<*>) {
    @Composable
    fun RowScope.EditLabel() {
        // The cast means the state must hold a Boolean whenever EditLabel composes.
        // PagesScreenContent passes its edit-order flag here.
        Text(if (editOrder.value as Boolean) "Done" else "Edit order")
    }

    @Composable
    fun ColumnScope.Caption() {
        Text(
            editOrder.value as String,
            modifier = Modifier.padding(horizontal = SidePadding, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
