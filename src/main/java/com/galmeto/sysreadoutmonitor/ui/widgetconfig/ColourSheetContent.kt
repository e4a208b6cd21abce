/*
 * Wraps a ColourSheet call in an invokable object that holds its label, current colour, and pick
 * and dismiss callbacks until composition.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.runtime.Composable

class ColourSheetContent(
    private val label: String,
    private val current: Int,
    private val onPick: (Int) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        ColourSheet(
            label = label,
            current = current,
            onPick = onPick,
            onDismiss = onDismiss,
        )
    }
}
