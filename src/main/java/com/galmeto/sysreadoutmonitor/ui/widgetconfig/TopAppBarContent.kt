/*
 * Builds the configuration screen's top app bar: a close icon that calls onCancel, a title taken
 * from the shared WidgetConfigState, and a confirm button in the actions slot.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

import com.galmeto.sysreadoutmonitor.ui.settings.BackgroundScreenConfirmWidgetIcon

internal class TopAppBarContent(
  private val state: WidgetConfigState,
  private val onCancel: () -> Unit,
  private val onConfirm: () -> Unit,
  private val consentReady: Boolean,
) {
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke() = TopAppBar(
    title = { WidgetConfigTitle(state) },
    navigationIcon = { BackgroundScreenConfirmWidgetIcon(onCancel) },
    actions = { TopAppBarActions(onConfirm, consentReady, state)(this) },
  )
}
