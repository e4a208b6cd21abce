/*
 * Shows the background-reading consent screen as a scaffold: the bottom bar holds the Cancel and
 * Switch on actions, and the body explains what switching on does. Prefs are collected from the
 * view model with lifecycle awareness and stay null until loaded. Both parts receive them.
 * needsText supplies the extra card text for the requested capability.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.ui.Grants

/** The detail text for what one capability needs. */
internal fun needsText(feature: Feature): String = when (feature) {
    // The when is exhaustive over Feature, so a new Feature value will not compile until it gets a
    // text here.
    Feature.WIDGETS ->
        "For widgets: your widgets update live. A widget shows -- when its value is not available."
    Feature.STATUS_BAR ->
        "For the status-bar value: a number in the status bar shows your chosen value. Anyone who sees your screen can read it."
    Feature.READOUT ->
        "For the permanent readout: a notification shows your chosen values. You decide what the lock screen shows."
}

@Composable
fun ConsentScreen(
    feature: Feature?,
    grants: Grants,
    vm: SettingsViewModel,
    onDone: () -> Unit,
) {
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val touch = rememberTouchGuard()
    SettingsScaffold(
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                ConsentScreenActions(onDone = onDone, touch = touch, vm = vm, feature = feature,
                    grants = grants, prefs = prefs)
            }
        },
    ) {
        // Until prefs load, the text shows DEFAULT_REFRESH_SECONDS. The notification hint is asked
        // for only on API level TIRAMISU and above.
        ConsentScreenBody(
                interval = prefs?.widgetIntervalSec ?: DEFAULT_REFRESH_SECONDS,
                feature = feature,
                asksNotifications = SDK_INT >= TIRAMISU,
        )
    }
}
