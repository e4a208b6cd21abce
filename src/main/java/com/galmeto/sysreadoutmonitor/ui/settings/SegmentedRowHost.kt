/*
 * Provides pieces of the settings screen: a top bar whose back arrow calls onBack, a value label,
 * a confirm button, and the content entry that passes the activity's vm and nav to SettingsHost.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.Role
import androidx.compose.material3.ExperimentalMaterial3Api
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
private fun SettingsTopBar(title: String, onBack: () -> Unit) {
    // A taller bar leaves room for the title at large font scales
    val expandedHeight = if (LocalDensity.current.fontScale > 1.3f) 112.dp
        else TopAppBarDefaults.TopAppBarExpandedHeight
    // For example, a fontScale of 1.5 gives a 112 dp bar, while a fontScale of exactly 1.3 keeps
    // the default expanded height.
    TopAppBar(
        title = { SegmentedRowTitle(label = title) },
        navigationIcon = { BackgroundScreenConfirmIcon(onBack) },
        expandedHeight = expandedHeight
    )
}

@Composable
internal fun SettingsContent(activity: SettingsActivity, nav: SettingsNav) {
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
        modifier = Modifier.heightIn(min = Target),
        enabled = value != null
    ) {
        Text(text = stringResource(android.R.string.ok))
    }
}

/**
 * A settings screen: the top bar with [title] and its back arrow (left out for an empty title),
 * [bottomBar], the snackbars of [snackbar], and [content] in a scrolling column no wider than
 * MaxContentWidth (SettingsScaffoldLambda body 0). [content] must be a lambda literal.
 */
@Composable
fun SettingsScaffold(
    title: String = "",
    onUp: () -> Unit = {},
    snackbar: SnackbarHostState = remember { SnackbarHostState() },
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Scaffold(
        topBar = { if (title.isNotEmpty()) SettingsTopBar(title, onUp) },
        bottomBar = bottomBar,
        snackbarHost = { SnackbarHost(snackbar) },
        content = rememberComposableLambda(-588613101, true, SettingsScaffoldLambda(0, content)).unsafe(),
    )
}

/**
 * A choice of one of [options] as connected buttons (`ComponentsKt$SegmentedRow$6` body 0). At
 * large font scales, where the buttons no longer fit, the row shows the value and opens the radio
 * list of SegmentedRowOptions in a dialog instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SegmentedRow(
    title: String,
    options: List<Int>,
    selected: Int,
    label: (Int) -> String,
    onSelect: (Int) -> Unit,
) {
    if (LocalDensity.current.fontScale > 1.3f) {
        val open = remember { mutableStateOf(false) }
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(role = Role.Button) { open.value = true }
                .padding(horizontal = SidePadding, vertical = 8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            SegmentedRowValue(selected, label)
        }
        if (open.value) {
            SegmentedRowDialog(title, options, selected, onSelect, open, label) {
                ConfirmButton(selected) { open.value = false }
            }
        }
    } else {
        Column(Modifier.fillMaxWidth().padding(horizontal = SidePadding, vertical = 8.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            SingleChoiceSegmentedButtonRow(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                content = rememberComposableLambda(
                    1046378213, true, `ComponentsKt$SegmentedRow$6`(options, selected, onSelect, label, 0),
                ).unsafe(),
            )
        }
    }
}
