/*
 * The parts of the Live widgets page: the live-updates switch, one row per placed widget with Edit
 * (the widget configuration for that id), and the Add buttons that ask the launcher to pin a new
 * widget of each kind. Button labels come from StatusCardLambda id 19 "Edit" and
 * SettingsScaffoldLambda body 4 "Add <kind>".
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.widget.DigitsWidget
import com.galmeto.sysreadoutmonitor.widget.GaugeWidget
import com.galmeto.sysreadoutmonitor.widget.GraphWidget
import com.galmeto.sysreadoutmonitor.widget.WidgetConfigActivity
import com.galmeto.sysreadoutmonitor.widget.WidgetKind

/** The live-updates switch of the Live widgets page; switching on opens Background. */
@Composable
internal fun ColumnScope.WidgetOptions(prefs: MonitorPrefs, model: SettingsViewModel, onOpen: (Route) -> Unit) {
    LiveUpdatesContent(prefs, model) { onOpen(AccessReader.parse(it)) }
}

/** The provider class of each widget kind. */
private fun WidgetKind.provider(): Class<*> = when (this) {
    WidgetKind.DIGITS -> DigitsWidget::class.java
    WidgetKind.GAUGE -> GaugeWidget::class.java
    WidgetKind.GRAPH -> GraphWidget::class.java
}

/** One row per placed widget id: its kind and number, and Edit. */
@Composable
internal fun ColumnScope.PlacedWidgets(placed: List<Int>, prefs: MonitorPrefs, context: Context) {
    val manager = remember(context) { AppWidgetManager.getInstance(context) }
    for (id in placed) key(id) {
        // The kind comes from the provider Android has on record for the id.
        val provider = remember(id) { manager.getAppWidgetInfo(id)?.provider?.className }
        val kind = WidgetKind.entries.firstOrNull { it.provider().name == provider }
        val title = kind?.let { it.name.lowercase().replaceFirstChar(Char::titlecase) + " widget" } ?: "Widget"
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = SidePadding, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RowText(title, "Number $id", Modifier.weight(1f))
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(context, WidgetConfigActivity::class.java)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                },
                modifier = Modifier.heightIn(min = Target),
                content = rememberComposableLambda(933356862, true, StatusCardLambda(19)).unsafe(),
            )
        }
    }
}

/** An Add button per widget kind; each asks the launcher to pin one. */
@Composable
internal fun RowScope.AddWidgetButtons(context: Context) {
    for (kind in WidgetKind.entries) key(kind) {
        FilledTonalButton(
            onClick = {
                AppWidgetManager.getInstance(context)
                    .requestPinAppWidget(ComponentName(context, kind.provider()), null, null)
            },
            modifier = Modifier.padding(end = 8.dp).heightIn(min = Target),
            content = rememberComposableLambda(-1540125203, true, SettingsScaffoldLambda(4, kind)).unsafe(),
        )
    }
}
