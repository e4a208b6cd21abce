/*
 * The widget configuration screen: a top bar with close, title and confirm, the preview with its
 * tabs (PreviewContent), a second confirm button at the bottom when the text is large, and two
 * sheets over it. The consent sheet asks a new widget's user to allow background reading before
 * the first save; the Shizuku sheet shows the Shizuku state and card while a chosen value needs it.
 * Every edit goes through WidgetConfigState; the activity owns saving and the Shizuku hold.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.ui.settings.ComposableSingletons
import com.galmeto.sysreadoutmonitor.ui.settings.ConsentScreenBody
import com.galmeto.sysreadoutmonitor.ui.settings.FilterObscuredTouches
import com.galmeto.sysreadoutmonitor.ui.settings.InfoRow
import com.galmeto.sysreadoutmonitor.ui.settings.LocalGrants
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsCard
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsScaffoldLambda
import com.galmeto.sysreadoutmonitor.ui.settings.SidePadding
import com.galmeto.sysreadoutmonitor.ui.settings.Target
import com.galmeto.sysreadoutmonitor.ui.settings.metricLabel
import com.galmeto.sysreadoutmonitor.ui.settings.unsafe
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.WidgetDraw
import com.galmeto.sysreadoutmonitor.widget.SizeDp

/** Group key of the Shizuku sheet's body. */
private const val SHIZUKU_SHEET_KEY = 0x5A5A0001

/** Font scales above this get the bottom confirm button and the values as text. */
private const val LARGE_FONT_SCALE = 1.3f

/**
 * The configuration screen for one widget.
 *
 * [consentReady] is true once MonitorPrefs are loaded and gates both confirm buttons; [intervalSec] is
 * the widget interval the consent text names. [onConfirm] saves, or opens the consent sheet for a
 * new widget without consent; [onConsentAccepted] accepts background reading and saves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WidgetConfigScreen(
    state: WidgetConfigState,
    preview: PreviewFrame?,
    size: SizeDp,
    consentReady: Boolean,
    intervalSec: Int,
    resolveMissing: (Metric) -> Access?,
    onShizukuSheet: (Boolean) -> Unit,
    shizukuSheet: ShizukuSheetState,
    onConfirm: () -> Unit,
    back: () -> Unit,
    onConsentAccepted: () -> Unit,
    save: () -> Unit,
) {
    val grants = LocalGrants.current
    val large = LocalDensity.current.fontScale > LARGE_FONT_SCALE
    Scaffold(
        topBar = { TopAppBarContent(state, back, onConfirm, consentReady)() },
        bottomBar = { LargeSurface(large, onConfirm, consentReady, state)() },
    ) { padding ->
        // Fix opens a system screen or a permission prompt; for Shizuku it opens the sheet below.
        PreviewContent(state, preview, size, large, resolveMissing, { grants.grant(it) })(padding)
    }

    if (state.consentSheet) {
        val dismiss = DismissSheetAction(state, DismissSheetAction.Kind.Consent)
        ModalBottomSheet(onDismissRequest = dismiss::invoke) {
            ConsentSheet(intervalSec, onAccept = onConsentAccepted, onCancel = dismiss::invoke)
        }
    }
    if (state.shizukuSheet) {
        ModalBottomSheet(onDismissRequest = { onShizukuSheet(false) }) {
            // The body is the last branch of SettingsScaffoldLambda, run in its own restart group.
            val body = rememberComposableLambda(SHIZUKU_SHEET_KEY, true, SettingsScaffoldLambda(5, shizukuSheet))
            body(this, currentComposer, 0)
        }
    }
}

/**
 * The consent text for widgets (they need no notification permission) with Cancel and "Accept,
 * switch on". Obscured touches are ignored, so an overlay cannot accept for the user.
 */
@Composable
private fun ConsentSheet(intervalSec: Int, onAccept: () -> Unit, onCancel: () -> Unit) {
    FilterObscuredTouches()
    Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        ConsentScreenBody(intervalSec, Feature.WIDGETS, asksNotifications = false)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = SidePadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            TextButton(onCancel, Modifier.heightIn(min = Target), content = ComposableSingletons.ConsentScreenKt.lambda_1.unsafe())
            Button(onAccept, Modifier.heightIn(min = Target), content = ComposableSingletons.ConsentScreenKt.lambda_2.unsafe())
        }
    }
}

/**
 * The live preview, and under it the widget's size in dp when [showSizeHint]. The preview's one
 * description carries the values, since it replaces the semantics of the hosted views.
 */
@Composable
internal fun PreviewBlock(state: WidgetConfigState, data: PreviewFrame?, dp: SizeDp, showSizeHint: Boolean) {
    val description = if (data == null) "Widget preview, loading" else
        "Widget preview: " + WidgetDraw.of(state.prefs.metrics).joinToString { "${metricLabel(it)} ${it.format(data.values[it])}" }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = SidePadding, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        WidgetPreview(data, dp, description, Modifier.fillMaxWidth().heightIn(max = 200.dp))
        if (showSizeHint) {
            Text(
                "${dp.width} × ${dp.height} dp",
                Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Shown with large text, where the scaled preview is hard to read: the chosen values as rows.
 * A value not read yet shows as the metric's empty format.
 */
@Composable
internal fun PreviewNotes(state: WidgetConfigState, frame: PreviewFrame?) {
    SettingsCard {
        for (metric in WidgetDraw.of(state.prefs.metrics)) {
            InfoRow(metricLabel(metric), metric.format(frame?.values?.get(metric)))
        }
    }
}
