/*
 * Shows a button label as text and picks its look from the layout scope: inside a row it is plain
 * text, and inside a column it gets side padding and the larger body style.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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

/**
 * A requirement line under a switch, with the button that meets it; [primary] gives the button
 * the filled look (for a grant the user makes here).
 */
@Composable
fun Needs(text: String, button: String, primary: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = SidePadding, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusWord(false, text, Modifier.weight(1f))
        val label = NeedsButtonContent(button)
        if (primary) {
            FilledTonalButton(onClick, Modifier.heightIn(min = Target)) { with(label) { Content() } }
        } else {
            TextButton(onClick, Modifier.heightIn(min = Target)) { with(label) { Content() } }
        }
    }
}
