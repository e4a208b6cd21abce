/*
 * Lays out a full-width row with its confirm button pushed to the end and kept above the
 * navigation bar. It repeats the top bar button's consent gating and its label, which comes from
 * the shared state.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galmeto.sysreadoutmonitor.ui.settings.SidePadding
import com.galmeto.sysreadoutmonitor.ui.settings.Target

internal class SurfaceContent(
  private val onConfirm: () -> Unit,
  private val consentReady: Boolean,
  private val state: WidgetConfigState,
) {
  @Composable
  operator fun invoke() = Row(
    modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = SidePadding, vertical = 8.dp),
    horizontalArrangement = Arrangement.End,
    verticalAlignment = Alignment.Top,
  ) {
    Button(
      onClick = onConfirm,
      enabled = consentReady,
      modifier = Modifier.heightIn(min = Target),
    ) { ConfirmButtonLabel(state) }
  }
}
