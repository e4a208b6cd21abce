/*
 * Renders one configuration tab's body, choosing LayoutTab or ColoursTab by Kind and handing both
 * the same WidgetConfigState.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.runtime.Composable

class TabContent(
    private val state: WidgetConfigState,
    private val kind: Kind,
) {
    enum class Kind { Layout, Colours }

    @Composable
    operator fun invoke() {
        when (kind) {
            TabContent.Kind.Layout -> LayoutTab(state)
            TabContent.Kind.Colours -> ColoursTab(state)
        }
    }
}
