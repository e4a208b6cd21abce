/*
 * Bundles the shared state, optional preview frame, size, tab index and callbacks for the widget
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
    private val showPreview: Boolean,
    private val tab: Int,
    private val onTabSelect: (Metric) -> Access?,
    private val onColourSelect: (Boolean) -> Unit,
    private val shizukuState: ShizukuSheetState,
    private val onSave: () -> Unit,
    private val onBack: () -> Unit,
    private val onConsentAccepted: () -> Unit,
    private val onShizukuRequested: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        WidgetConfigScreen(
            state = state,
            preview = frame,
            size = dp,
            settings = showPreview,
            intervalSec = tab,
            resolveMissing = onTabSelect,
            onShizukuSheet = onColourSelect,
            shizukuSheet = shizukuState,
            onConfirm = onSave,
            back = onBack,
            onGroupShizuku = onConsentAccepted,
            save = onShizukuRequested,
        )
    }
}
