/*
 * Renders the notifications settings section inside a column: a banner when access is blocked, a
 * status card for the STATUS feature, a card listing categories, and an icon help card. Every
 * callback is built from the view model, the Grants helper and the caller's consent and open
 * handlers. Each callback is wrapped in remember, so the child composables get the same lambda
 * instance until its keys change. Turning the status feature on or off goes through switchFeature,
 * which also receives onConsent.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.ui.Grants
import com.galmeto.sysreadoutmonitor.widget.ChannelState

@Composable
internal fun ColumnScope.NotificationsScreenContent(
    prefs: MonitorPrefs?,
    enabled: Boolean,
    channels: Pair<ChannelState, ChannelState>,
    rows: List<Triple<CharSequence, CoreStatus, String?>>,
    shizukuAllowed: Boolean?,
    vm: SettingsViewModel,
    grants: Grants,
    onConsent: (Feature?) -> Unit,
    onOpen: (Category?) -> Unit,
    unrestricted: Boolean,
) {
    // Nothing is drawn until preferences are loaded, so a null prefs leaves the section empty.
    if (prefs == null) return
    // The banner does not return early, so the cards below still render while notifications are
    // blocked.
    if (!enabled) {
        Row(
            modifier = Modifier.padding(horizontal = SidePadding, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusWord(ok = false, label = "Notifications are blocked", modifier = Modifier.weight(1f))
            FilledTonalButton(
                onClick = remember(grants) { grants::appNotificationSettings },
                modifier = Modifier.heightIn(min = Target),
            ) {
                Text("Enable")
            }
        }
    }

    // The status and help cards need only the channel state, while CategoryList gets the whole
    // pair, including its optional string.
    val channel = channels.first
    // statusOf returns the first row whose label equals the given one, so duplicate labels resolve
    // to the earliest row. An unmatched label yields a null status paired with shizukuAllowed,
    // which may itself be null.
    StatusValueCard(
        prefs = prefs,
        channel = channel,
        // Looks up a core row's status together with the Shizuku permission state.
        statusOf = remember(rows, shizukuAllowed) {
            { label: CharSequence ->
                rows.firstOrNull { it.first == label }?.second to shizukuAllowed
            }
        },
        onSetEnabled = remember(vm, grants, onConsent) {
            { on -> switchFeature(vm, grants, Feature.STATUS_BAR, on, onConsent) }
        },
        onUpdate = remember(vm) { vm::update },
        onOpen = remember(onOpen) { { onOpen(null) } },
        onFix = remember(grants) { { grants.channelSettings("status_value") } },
    )

    SettingsCard(modifier = Modifier.padding(top = 8.dp)) {
        ReadoutCardContent(prefs, vm, grants, onConsent, onOpen, channels)
    }

    // The channel check opens the status channel's settings, the same screen as the status card's
    // fix action; the app check opens the app's notification settings.
    IconHelpChecks(
        channel = channel,
        unrestricted = unrestricted,
        onChannelSettings = remember(grants) { { grants.channelSettings("status_value") } },
        onBattery = remember(grants) { grants::openBatteryOptimization },
        onAppSettings = remember(grants) { grants::appNotificationSettings },
    )
}
