/*
 * Draws the top app bar's confirm button. The caller hands in the actions RowScope as an argument
 * rather than as a receiver, so the bar can build the button with a plain constructor call.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.ui.settings.Target

internal class TopAppBarActions(
  private val onConfirm: () -> Unit,
  private val consentReady: Boolean,
  private val state: WidgetConfigState,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    scope.apply {
      // Clicks are ignored until consentReady is true, and the 48 dp minimum height keeps the
      // touch target usable.
      Button(
        onClick = onConfirm,
        enabled = consentReady,
        modifier = Modifier.padding(end = 8.dp).heightIn(min = Target),
      ) { ConfirmButtonLabel(state) }
    }
  }
}
