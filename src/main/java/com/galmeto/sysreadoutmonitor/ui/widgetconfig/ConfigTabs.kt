/*
 * The tabs of the widget configuration screen. Values is the settings' ValuesPicker list (in
 * PreviewContent); Colours edits the three colours; Layout holds the labels switch, the presets,
 * colour by state, the transparency and, for graphs, the time window. Every change goes through a
 * WidgetConfigState setter, so the preview follows at once.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.ui.settings.SectionHeader
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsCard
import com.galmeto.sysreadoutmonitor.ui.settings.SidePadding
import com.galmeto.sysreadoutmonitor.ui.settings.Target
import com.galmeto.sysreadoutmonitor.ui.settings.colourSlotsCardContent
import com.galmeto.sysreadoutmonitor.widget.WidgetKind
import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs
import kotlin.math.roundToInt

/** The tabs in the order the tab row shows them; the ordinal is the row's index. */
enum class ConfigTab(val title: String) {
    VALUES("Values"),
    COLOURS("Colours"),
    LAYOUT("Layout"),
}

/** A row per colour; a tapped row opens its colour sheet. */
@Composable
internal fun ColoursTab(state: WidgetConfigState) {
    val editing = remember { mutableStateOf<ColourSlot?>(null) }
    SettingsCard(content = colourSlotsCardContent(state.prefs, editing))
    editing.value?.let { slot ->
        ColourSheetContent(slot.title, slot.of(state.prefs), { state.setColour(slot, it) }, { editing.value = null })()
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LayoutTab(state: WidgetConfigState) {
    val prefs = state.prefs
    SettingsCard { LayoutTabLabelsContent(prefs, state) }
    SectionHeader("Presets")
    FlowRow(
        Modifier.padding(horizontal = SidePadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) { LayoutTabPresetChips(prefs, state) }
    SettingsCard { LayoutTabColourContent(prefs, state) }
    SectionHeader("Transparency")
    TransparencySlider(state)
    if (state.kind == WidgetKind.GRAPH) {
        SectionHeader("Graph window")
        FlowRow(
            Modifier.padding(horizontal = SidePadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (minutes in WidgetPrefs.WINDOWS) {
                FilterChip(
                    selected = prefs.windowMin == minutes,
                    onClick = { state.setWindow(minutes) },
                    label = { Text(if (minutes < 60) "$minutes min" else "${minutes / 60} h") },
                    modifier = Modifier.heightIn(min = Target),
                    leadingIcon = if (prefs.windowMin == minutes) `ComposableSingletons$WidgetConfigScreenKt`.lambda_2 else null,
                )
            }
        }
    }
}

/**
 * Transparency in steps of 10 %. The slider moves freely and the prefs change when it is let go,
 * so the preview is not redrawn on every step of a drag.
 */
@Composable
private fun TransparencySlider(state: WidgetConfigState) {
    val percent = state.prefs.transparency
    val value = remember(percent) { mutableFloatStateOf(percent.toFloat()) }
    val shown = value.floatValue.roundToInt()
    Text(
        "$shown %",
        Modifier.padding(horizontal = SidePadding),
        style = MaterialTheme.typography.bodyMedium,
    )
    Slider(
        value = value.floatValue,
        onValueChange = remember(value) { FloatStateSetter(value) }::invoke,
        modifier = Modifier.padding(horizontal = SidePadding).semantics {
            SwatchSemantics("Transparency", shown, SwatchSemantics.Kind.OPACITY)(this)
        },
        valueRange = 0f..100f,
        steps = WidgetPrefs.TRANSPARENCIES.size - 2,
        onValueChangeFinished = { state.setTransparency(value.floatValue.roundToInt()) },
    )
}
