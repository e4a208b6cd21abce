/*
 * Draws the tab strip and the title for the widget configuration screen, both read from
 * WidgetConfigState.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.galmeto.sysreadoutmonitor.widget.WidgetKind

@Composable
internal fun WidgetConfigTabs(
    state: WidgetConfigState,
) {
    // One Tab per ConfigTab entry in declaration order. Clicking a tab sets state.tab, which in
    // turn decides which tab shows as selected.
    ConfigTab.entries.forEach { t ->
        val selected = state.tab == t
        Tab(
            selected = selected,
            onClick = { state.tab = t },
            text = {
                Text(
                    text = t.title,
                )
            },
        )
    }
}

@Composable
internal fun WidgetConfigTitle(
    state: WidgetConfigState,
) {
    // Because this when has no else branch, adding a new WidgetKind needs a title here.
    val title = when (state.kind) {
        WidgetKind.DIGITS -> "Digits widget"
        WidgetKind.GAUGE -> "Gauge widget"
        WidgetKind.GRAPH -> "Graph widget"
    }
    // Marked as a heading so accessibility services can jump to it.
    Text(
        text = title,
        modifier = Modifier.semantics { heading() },
        maxLines = 2,
    )
}
