/*
 * Bottom-bar actions for the consent screen: Cancel only calls onDone, while Switch on records
 * consent through the view model and then calls onDone. The Switch on click goes through the touch
 * guard, and the guard's modifier is also attached to that button.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.ui.Grants

@Composable
fun ConsentScreenActions(
    onDone: () -> Unit,
    touch: TouchGuard,
    vm: SettingsViewModel,
    feature: Feature?,
    grants: Grants,
    prefs: MonitorPrefs?,
) {
    // spacedBy with Alignment.End keeps both buttons at the right edge with 8 dp between them, and
    // navigationBarsPadding keeps them above the navigation bar.
    Row(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = SidePadding, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        TextButton(onClick = onDone, modifier = Modifier.heightIn(min = Target)) {
            Text("Cancel")
        }
        // Keyed remember keeps one lambda across recompositions, so touch.guard sees the same
        // action until vm, feature, grants or onDone change.
        val action = remember(vm, feature, grants, onDone) {
            {
                // Consent is recorded before onDone runs, and feature may be null here.
                vm.acceptConsent(feature, grants)
                onDone()
            }
        }
        // Switching on needs loaded prefs.
        Button(
            onClick = touch.guard(action),
            modifier = Modifier.heightIn(min = Target).then(touch.modifier),
            enabled = prefs != null,
        ) {
            Text("Switch on")
        }
    }
}
