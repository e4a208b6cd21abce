/*
 * Holds a swatch's colour, selected flag, size and modifier, and draws it by passing them
 * unchanged to Swatch when invoked in composition.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class SwatchContent(
    private val value: Int,
    private val selected: Boolean,
    private val size: Int,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        Swatch(
            value = value,
            selected = selected,
            size = size,
            modifier = modifier,
        )
    }
}
