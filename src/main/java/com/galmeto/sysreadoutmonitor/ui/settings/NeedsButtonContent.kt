/*
 * Shows a button label as text and picks its look from the layout scope: inside a row it is plain
 * text, and inside a column it gets side padding and the larger body style.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class NeedsButtonContent(
    val button: String,
) {
    @Composable
    fun RowScope.Content() {
        Text(button)
    }

    @Composable
    fun ColumnScope.Content() {
        Text(
            button,
            modifier = Modifier.padding(SidePadding),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
