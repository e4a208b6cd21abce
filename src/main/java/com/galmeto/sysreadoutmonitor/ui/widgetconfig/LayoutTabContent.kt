/*
 * Provides the controls for the widget layout tab: a labels switch with a font note, one chip per
 * preset, and a colour-by-state switch. Each control shows the value held in the passed
 * WidgetPrefs. Each change goes to a WidgetConfigState method, so these functions keep no state of
 * their own.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.galmeto.sysreadoutmonitor.ui.settings.InfoRow
import com.galmeto.sysreadoutmonitor.ui.settings.SwitchRow
import com.galmeto.sysreadoutmonitor.ui.settings.Target
import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs

@Composable
internal fun ColumnScope.LayoutTabLabelsContent(
    prefs: WidgetPrefs,
    state: WidgetConfigState,
) {
    SwitchRow(
        title = "Show labels",
        summary = null,
        checked = prefs.labels,
        onCheckedChange = state::setLabels,
    )
    // Informational only, with no action attached.
    InfoRow(
        title = "Font",
        summary = "Widgets use your phone's font.",
    )
}

@Composable
internal fun FlowRowScope.LayoutTabPresetChips(
    prefs: WidgetPrefs,
    state: WidgetConfigState,
) {
    // One chip per entry, in PRESETS order. A chip is selected when prefs.preset equals it, and
    // clicking it calls applyPreset.
    for (p in WidgetPrefs.PRESETS) {
        val selected = prefs.preset == p
        // The label is the name with only its first letter in capitals, so a name such as LARGE
        // shows as "Large". The 48 dp minimum height keeps each chip a full touch target, and only
        // the selected chip gets the leading icon.
        FilterChip(
            selected = selected,
            onClick = { state.applyPreset(p) },
            label = {
                Text(
                    text = p.name.lowercase().replaceFirstChar { ch -> ch.uppercaseChar() },
                )
            },
            modifier = Modifier.heightIn(min = Target),
            leadingIcon = if (prefs.preset == p) `ComposableSingletons$WidgetConfigScreenKt`.lambda_2 else null,
        )
    }
}

@Composable
internal fun ColumnScope.LayoutTabColourContent(
    prefs: WidgetPrefs,
    state: WidgetConfigState,
) {
    // Off means values use the accent colour instead of level colours.
    SwitchRow(
        title = "Colour by state",
        summary = "Values show green, orange or red by their level. Off: values use the accent colour.",
        checked = prefs.byState,
        onCheckedChange = state::setByState,
    )
}
