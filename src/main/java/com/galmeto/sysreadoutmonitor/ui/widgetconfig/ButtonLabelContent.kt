/*
 * Labels the confirm button "Add widget" while state.isNew is true, and "Save" otherwise.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConfirmButtonLabel(
    state: WidgetConfigState,
) {
    Text(
        text = if (state.isNew) "Add widget" else "Save",
    )
}
