/*
 * Shows one setup step as a tonal button labelled with the action; a tap passes that action back
 * to onAction, so the caller runs it.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** One setup step: a button that runs [button] through [onAction]. */
@Composable
fun StepRow(button: ShizukuAction, onAction: (ShizukuAction) -> Unit) {
    Row {
        FilledTonalButton(onClick = { onAction(button) }) {
            Text(button.label)
        }
    }
}
