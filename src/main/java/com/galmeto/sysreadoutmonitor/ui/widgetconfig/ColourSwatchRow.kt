/*
 * Draws one swatch of size 48 for each palette colour in a flow row, marks the one equal to the
 * current colour as selected, and passes a tapped colour to onPick.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs

class ColourSwatchRow(
    private val current: Int,
    private val onPick: (Int) -> Unit,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        WidgetPrefs.PALETTE.forEach { argb ->
            val selected = argb == current
            Swatch(
                value = argb,
                selected = selected,
                size = 48,
                modifier = Modifier
                    .clickable(role = Role.RadioButton, onClick = { onPick(argb) })
                    .clearAndSetSemantics {
                        val name = WidgetPrefs.PALETTE_NAMES[argb and 0xFFFFFF] ?: "Custom colour"
                        contentDescription = "$name, ${argb.hex()}" +
                            if (selected) ", selected" else ""
                    },
            )
        }
    }
}
