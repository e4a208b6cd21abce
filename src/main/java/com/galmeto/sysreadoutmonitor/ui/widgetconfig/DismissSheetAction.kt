/*
 * Closes one of the two configuration sheets by clearing its visibility flag on the shared
 * WidgetConfigState, chosen by Kind.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

class DismissSheetAction(
    private val state: WidgetConfigState,
    private val kind: Kind,
) {
    enum class Kind { Consent, Shizuku }

    operator fun invoke() {
        when (kind) {
            DismissSheetAction.Kind.Consent -> state.consentSheet = false
            DismissSheetAction.Kind.Shizuku -> state.shizukuSheet = false
        }
    }
}
