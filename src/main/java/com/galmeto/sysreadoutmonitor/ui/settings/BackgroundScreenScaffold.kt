/*
 * Builds the background settings screen from the stored prefs. It shows a status, the features
 * using the service, an interval picker, and the battery, data and consent sections. Nothing is
 * drawn while prefs is null. The dialog flags arrive as MutableState so that the delete and
 * withdraw buttons can be built from those states.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.term.LineLambda0
import com.galmeto.sysreadoutmonitor.ui.Grants
import com.galmeto.sysreadoutmonitor.ui.TermTextLambda1
import com.galmeto.sysreadoutmonitor.ui.WakeLockRow
import com.galmeto.sysreadoutmonitor.widget.ServiceStatus

@Composable
internal fun BackgroundScreenScaffold(
    prefs: MonitorPrefs?,
    vm: SettingsViewModel,
    deleteDialog: MutableState<Boolean>,
    withdrawDialog: MutableState<Boolean>,
    running: MutableState<Boolean>,
    wakeLockDialog: MutableState<Boolean>,
    unrestricted: Boolean,
    grants: Grants,
    context: Context,
    historyBytes: MutableState<Long>,
    scope: ColumnScope,
) {
    if (prefs != null) {
        val isRunning = running.value
        val serviceWanted = prefs.serviceWanted
        // Example: if serviceWanted is false, the status is OFF whatever running says. If it is
        // wanted and running, the status is RUNNING. If it is wanted but not running, the status
        // is NOT_RUNNING.
        val status = if (!serviceWanted) {
            ServiceStatus.OFF
        } else {
            if (isRunning) {
                ServiceStatus.RUNNING
            } else {
                ServiceStatus.NOT_RUNNING
            }
        }
        val widgetIntervalSec = prefs.widgetIntervalSec
        // Only NOT_RUNNING gets a tappable StatusCard. Its action, BackgroundScreenLambda4 class
        // 3, calls WidgetDraw.start. The other states show a plain StatusWord.
        if (status == ServiceStatus.NOT_RUNNING) {
            // The label is picked by ordinal, so reordering the ServiceStatus entries would change
            // which text appears. Any ordinal past 2 throws NoWhenBranchMatchedException.
            val text = when (status.ordinal) {
                0 -> "Off. Switch on a feature to start."
                1 -> "Running · every " + widgetIntervalSec + " s"
                2 -> "Switched on, not running"
                else -> throw NoWhenBranchMatchedException()
            }
            val lambda = remember(vm) { BackgroundScreenLambda4(vm, 3) }
            StatusCard(text, lambda)
        } else {
            // This flag is true only for RUNNING and is passed to StatusWord with the label.
            val statusWord = status == ServiceStatus.RUNNING
            val text = when (status.ordinal) {
                0 -> "Off. Switch on a feature to start."
                // Example: with widgetIntervalSec at 2, this reads "Running · every 2 s".
                1 -> "Running · every " + widgetIntervalSec + " s"
                2 -> "Switched on, not running"
                else -> throw NoWhenBranchMatchedException()
            }
            StatusWord(
                statusWord,
                text,
                Modifier.padding(horizontal = SidePadding, vertical = 12.dp),
            )
        }
        // Features that keep the background service in use
        val features: List<Feature> = buildList {
            // Features are added in a fixed order (widgets, status, readout), so the joined label
            // always lists them in that order.
            if (prefs.widgetsEnabled) {
                add(Feature.WIDGETS)
            }
            if (prefs.statusOn) {
                add(Feature.STATUS_BAR)
            }
            if (prefs.readoutOn) {
                add(Feature.READOUT)
            }
        }
        val usesText = if (features.isEmpty()) {
            "Uses the service: nothing is switched on."
        } else {
            // featureLabel turns each Feature into its label. With widgets and readout on, the
            // text becomes the prefix followed by the two labels joined by " · ".
            val featureLabel = remember { LineLambda0(21) }
            "Uses the service: " + features.joinToString(" · ", transform = featureLabel)
        }
        HelperText(usesText, null)
        val widgetIntervals = MonitorPrefs.WIDGET_INTERVALS
        val intervalLabel = remember { LineLambda0(22) }
        // SegmentedRow offers MonitorPrefs.WIDGET_INTERVALS with widgetIntervalSec as the current
        // choice. The change handler is rebuilt only when vm changes.
        val onInterval = remember(vm) { WidgetIntervalSetter(vm, 1) }
        SegmentedRow(
            "Update interval",
            widgetIntervals,
            widgetIntervalSec,
            intervalLabel,
            onInterval,
        )
        HelperText(
            "While the screen is on. With the screen off: one history sample a minute. For all background features.",
            null,
        )
        SettingsCard {
            WakeLockRow(prefs, wakeLockDialog, vm, 1)
        }
        SectionHeader("Battery and reliability")
        SettingsCard { BackgroundScreenBatteryCard(unrestricted, grants, this) }
        ExpandCard("If your phone stops the app") { StopsAppAdvice(context, 1) }
        SectionHeader("Data")
        SettingsCard { HistoryCard(historyBytes, 1, context) }
        // The delete handler is keyed on the deleteDialog state object, so the same lambda is
        // reused while that object stays the same.
        val onDelete = remember(deleteDialog) { TermTextLambda1(deleteDialog, 4) }
        // The 48 dp minimum height keeps the button at the Material minimum touch target.
        val modifier = Modifier.padding(horizontal = 8.dp).heightIn(min = Target)
        TextButton(onDelete, modifier, content = ComposableSingletons.BackgroundScreenLambda2)
        SectionHeader("Consent")
        SettingsCard { SettingsScaffoldContent(2, prefs) }
        // The withdraw button appears only while backgroundAccepted is true in prefs.
        if (prefs.backgroundAccepted) {
            val onWithdraw = remember(withdrawDialog) { TermTextLambda1(withdrawDialog, 5) }
            val modifier2 = Modifier.padding(horizontal = SidePadding).heightIn(min = Target)
            FilledTonalButton(onWithdraw, modifier2, content = ComposableSingletons.BackgroundScreenLambda3)
        }
    }
}
