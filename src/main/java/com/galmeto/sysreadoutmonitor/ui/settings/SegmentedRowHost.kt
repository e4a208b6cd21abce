/*
 * Provides pieces of the settings screen: a top bar whose back arrow calls onBack, a value label,
 * a confirm button, and the content entry that passes the activity's vm and nav to SettingsHost.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun <T> SegmentedRowValue(value: T, label: (T) -> String) {
    Text(text = label(value))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SegmentedRowHost(title: String, onBack: () -> Unit) {
    // A taller bar leaves room for the title at large font scales
    val expandedHeight = if (LocalDensity.current.fontScale > 1.3f) 112.dp
        else TopAppBarDefaults.TopAppBarExpandedHeight
    // For example, a fontScale of 1.5 gives a 112 dp bar, while a fontScale of exactly 1.3 keeps
    // the default expanded height.
    TopAppBar(
        title = { SegmentedRowTitle(label = title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        },
        expandedHeight = expandedHeight
    )
}

@Composable
private fun SettingsContent(activity: SettingsActivity, nav: SettingsNav) {
    // activity::finish is passed as SettingsHost's third argument, which lets the host end the
    // activity.
    SettingsHost(activity.vm, nav, activity::finish)
}

@Composable
private fun ConfirmButton(value: Int?, onConfirm: (Int) -> Unit) {
    // The button is disabled while value is null, and the null check in onClick still keeps
    // onConfirm from being called without a value. The 48 dp minimum keeps a usable touch height.
    TextButton(
        onClick = { if (value != null) onConfirm(value) },
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = value != null
    ) {
        Text(text = stringResource(android.R.string.ok))
    }
}
