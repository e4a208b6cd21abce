/*
 * Builds two Compose settings sections from a MonitorPrefs snapshot, rendering its values and
 * sending every change through SettingsViewModel setters. Moves to sub-screens go through the
 * onOpen callback with a route string. The display section keeps a local slider value, so dragging
 * redraws the label and preview without writing prefs. The size is stored through setTextSp only
 * from the slider's last callback.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.ui.Hack

import java.util.Locale

// Content of the display settings scaffold.
@Composable
internal fun ColumnScope.DisplayScreenContent(
    prefs: MonitorPrefs?,
    vm: SettingsViewModel,
    onOpen: (String) -> Unit,
) {
    // Until prefs have loaded, nothing is drawn and the column stays empty.
    if (prefs == null) return

    SegmentedRow(
        "Refresh interval",
        MonitorPrefs.INTERVALS,
        prefs.intervalSec,
        { "${it}s" },
        vm::setInterval,
    )
    HelperText("Shell tables refresh every 5 s at most.", null)

    // Slider position while dragging; reset whenever the stored size changes.
    val textSize = remember(prefs.textSp) { mutableFloatStateOf(prefs.textSp) }
    // Formats with one decimal in the US locale, so the separator is always a dot, then drops a
    // whole-number ".0": 12.0 shows "12 sp" and 12.5 stays "12.5 sp".
    val sizeLabel = String.format(Locale.US, "%.1f sp", textSize.floatValue).replace(".0 sp", " sp")
    SliderRow(
        "Text size",
        sizeLabel,
        textSize.floatValue,
        8f..20f,
        23,
        { textSize.floatValue = it },
        { vm.setTextSp(textSize.floatValue) },
    )

    // Live preview of the chosen size.
    val previewStyle = TextStyle(fontSize = textSize.floatValue.sp, fontFamily = Hack)
    Text(
        "[user@phone ~]\$ cat /proc/meminfo",
        Modifier
            .padding(horizontal = SidePadding)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainer, RoundedCornerShape(8.dp))
            .padding(12.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = previewStyle,
    )

    // Stays enabled while either the stored size or the slider value differs from 12, so an
    // unsaved drag away from 12 can still be reset.
    TextButton(
        onClick = { vm.setTextSp(12f) },
        modifier = Modifier.padding(horizontal = 8.dp).heightIn(min = Target),
        enabled = prefs.textSp != 12f || textSize.floatValue != 12f,
        content = ComposableSingletons.DisplayScreenKt.lambda_1.unsafe(),
    )

    SwitchRow(
        "Banner on the sys page",
        "Show the SYSTEM READOUT MONITOR lines at the top.",
        prefs.banner,
        { vm.setBanner(it) },
    )
    SwitchRow(
        "Open on the last page",
        "Start on the page you used last.",
        prefs.rememberPage,
        { vm.setRememberPage(it) },
    )

    // The shown count comes from arranging with the hidden set applied.
    val shown = Page.arrange(prefs.order, prefs.hidden).size
    // The hidden count is the full arranged list minus the shown ones: 7 pages with 2 hidden reads
    // "5 shown, 2 hidden".
    val pagesSummary = "$shown shown, ${Page.arrange(prefs.order, emptySet()).size - shown} hidden"
    CategoryRow("Pages", pagesSummary, { onOpen("pages") })
}

// Content of the live updates card.
@Composable
internal fun ColumnScope.LiveUpdatesContent(
    prefs: MonitorPrefs,
    vm: SettingsViewModel,
    onOpen: (String) -> Unit,
) {
    val summary = if (prefs.widgetsOn) {
        "Widgets update while on. Uses the background service."
    } else {
        "Widgets show a message until you switch on."
    }
    SwitchRow(
        "Live updates",
        summary,
        prefs.widgetsOn,
        { on ->
            vm.setWidgetsOn(on)
            // Switching on also opens the "background" route; switching off only stores the flag.
            if (on) onOpen("background")
        },
    )
}
