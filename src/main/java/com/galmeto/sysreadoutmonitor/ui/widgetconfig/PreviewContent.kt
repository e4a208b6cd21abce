/*
 * Draws the widget preview by forwarding the state, the optional frame, the size and the
 * visibility to PreviewBlock, which receives the frame under the name data.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.runtime.Composable

import com.galmeto.sysreadoutmonitor.widget.SizeDp

class PreviewContent(
    private val state: WidgetConfigState,
    private val frame: PreviewFrame?,
    private val dp: SizeDp,
    private val visible: Boolean,
) {
    @Composable
    operator fun invoke() {
        PreviewBlock(
            state = state,
            data = frame,
            dp = dp,
            visible = visible,
        )
    }
}
