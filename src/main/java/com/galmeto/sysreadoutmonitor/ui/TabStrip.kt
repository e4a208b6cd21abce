package com.galmeto.sysreadoutmonitor.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Settings gear icon of the tab strip. */
internal val settingsIcon: @Composable () -> Unit = {
  Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = Breeze.foreground)
}
