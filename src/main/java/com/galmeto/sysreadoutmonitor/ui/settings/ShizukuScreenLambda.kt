/*
 * Builds the composable bodies for the settings cards, each returned as a lambda with a
 * ColumnScope receiver that the caller runs inside its own column. Each builder only captures the
 * state and callbacks it is given. Changes leave through the view model, the onChange callback or
 * the editing state, and nothing here writes to prefs directly. The history row shows "…" until
 * dbSize holds a value. metricLabel gives the display names that the metric list uses for its text
 * and for its accessibility descriptions.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.ui.widgetconfig.ColourSlot
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs

/** Body of the Shizuku settings scaffold. */
internal fun shizukuScreenContent(
    vm: SettingsViewModel,
    rows: List<AccessRow>,
): @Composable ColumnScope.() -> Unit = {
    ShizukuSection(vm, rows)
}

/** History card: how much history is kept, and where. */
internal fun historyCardContent(
    dbSize: MutableState<Long?>,
    context: Context,
): @Composable ColumnScope.() -> Unit = {
    InfoRow(
        "History",
        "24 hours, ${dbSize.value?.let { Formatter.formatShortFileSize(context, it) } ?: "…"}, " +
            "on this phone only",
    )
}

/** Notification titles card. */
internal fun notificationTitlesCardContent(
    prefs: MonitorPrefs,
    vm: SettingsViewModel,
): @Composable ColumnScope.() -> Unit = {
    SwitchRow(
        "Show notification titles",
        "Titles can be private. They stay in memory only.",
        prefs.notifTitles,
        { vm.setNotifTitles(it) },
    )
}

/** Ordered list of metrics, each with buttons to move it up or down. */
internal fun valuesPickerListContent(
    onChange: (List<Metric>) -> Unit,
    list: List<Metric>,
): @Composable ColumnScope.() -> Unit = {
    list.forEachIndexed { index, metric ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(start = SidePadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The number shown is the position in Metric.of(list), counted from 1, while the move
            // buttons look up the metric's position in list itself.
            Text(
                "${index + 1}. ${metricLabel(metric)}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // Moving up removes the metric and reinserts it one slot earlier, then passes a new
            // list to onChange. The original list is never mutated. For [A, B, C] with B: from=1,
            // from-1=0 is worked out before removeAt, so [A, C] becomes [B, A, C].
            IconButton(
                onClick = {
                    val from = list.indexOf(metric)
                    onChange(list.toMutableList().apply { add(from - 1, removeAt(from)) })
                },
                enabled = index > 0,
            ) {
                Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Move ${metricLabel(metric)} up")
            }
            // This mirrors the up button. For [A, B, C] with B: from=1, removing B leaves [A, C],
            // and inserting at 2 gives [A, C, B]. The button is disabled on the last row, so
            // from+1 never goes past the end.
            IconButton(
                onClick = {
                    val from = list.indexOf(metric)
                    onChange(list.toMutableList().apply { add(from + 1, removeAt(from)) })
                },
                enabled = index < list.lastIndex,
            ) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Move ${metricLabel(metric)} down")
            }
        }
    }
}

/** Colours card: one row per colour slot; tapping a row selects that slot. */
internal fun colourSlotsCardContent(
    prefs: WidgetPrefs,
    editing: MutableState<ColourSlot?>,
): @Composable ColumnScope.() -> Unit = {
    for (slot in ColourSlot.entries) {
        // Each row shows the slot's current colour from prefs. Tapping stores the slot in editing,
        // which recomposes whatever reads that state.
        ColourRow(slot.title, slot.of(prefs), { editing.value = slot })
    }
}

/** Human-readable name of a metric, in declaration order of [Metric]. */
fun metricLabel(m: Metric): String = when (m.ordinal) {
    // Labels are chosen by ordinal, so reordering or inserting Metric entries shifts every label
    // after the change. Any ordinal beyond 16 throws.
    0 -> "Battery level"
    1 -> "Battery temperature"
    2 -> "Battery current (mA)"
    3 -> "Battery power (W)"
    4 -> "Memory used"
    5 -> "Swap used"
    6 -> "CPU clock speed (% of maximum)"
    7 -> "Internal storage used"
    8 -> "Download speed"
    9 -> "Upload speed"
    10 -> "Wi-Fi signal (dBm)"
    11 -> "Mobile signal (dBm)"
    12 -> "Steps today"
    13 -> "Screen time today"
    14 -> "CPU load"
    15 -> "Load average (1 min)"
    16 -> "Highest temperature"
    else -> throw NoWhenBranchMatchedException()
}
