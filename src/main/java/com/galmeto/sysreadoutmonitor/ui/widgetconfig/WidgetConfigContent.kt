/*
 * Bundles the shared state, optional preview frame, size, widget interval and callbacks for the widget
 * configuration screen, and forwards them unchanged to WidgetConfigScreen when invoked in
 * composition.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.runtime.Composable

import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.SizeDp

class WidgetConfigContent(
    private val state: WidgetConfigState,
    private val frame: PreviewFrame?,
    private val dp: SizeDp,
    private val consentReady: Boolean,
    private val intervalSec: Int,
    private val resolveMissing: (Metric) -> Access?,
    private val onShizukuSheet: (Boolean) -> Unit,
    private val shizukuState: ShizukuSheetState,
    private val onSave: () -> Unit,
    private val onBack: () -> Unit,
    private val onConsentAccepted: () -> Unit,
    private val save: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        WidgetConfigScreen(
            state = state,
            preview = frame,
            size = dp,
            consentReady = consentReady,
            intervalSec = intervalSec,
            resolveMissing = resolveMissing,
            onShizukuSheet = onShizukuSheet,
            shizukuSheet = shizukuState,
            onConfirm = onSave,
            back = onBack,
            onConsentAccepted = onConsentAccepted,
            save = save,
        )
    }
}
