/*
 * Shows the confirm row on an elevated Surface only when large is true. When large is false it
 * draws nothing.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class LargeSurface(
  private val large: Boolean,
  private val onConfirm: () -> Unit,
  private val consentReady: Boolean,
  private val state: WidgetConfigState,
) {
  @Composable
  operator fun invoke() {
    if (large) {
      Surface(tonalElevation = 3.dp) {
        SurfaceContent(onConfirm, consentReady, state)()
      }
    }
  }
}
