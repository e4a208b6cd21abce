/*
 * Renders setting-row labels as plain text; SegmentedRowTitle, which the settings top bar uses,
 * also marks its text as a heading for accessibility.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

@Composable
private fun SegmentedRowLabel(label: String) {
    Text(text = label)
}

@Composable
private fun GuardedRowLabel(label: String) {
    FilterObscuredTouches()
    Text(text = label)
}

@Composable
internal fun SegmentedRowTitle(label: String) {
    // Text past the second line is cut off.
    Text(
        text = label,
        modifier = Modifier.semantics { heading() },
        maxLines = 2
    )
}
