/*
 * Builds the journal settings page from the current prefs: one switch for each journal event
 * source, then a logcat card and a privacy card. Each switch reads its value from prefs and writes
 * changes through the view model, so the page redraws from new prefs rather than from local state.
 * When a source is on but its requirement is not met, a notice row follows it, with an action that
 * opens the matching settings page or asks for the grant.
 * The notification titles card follows the sources.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.ui.Grants

internal class JournalScreenContent(
    val prefs: MonitorPrefs?,
    val vm: SettingsViewModel,
    val shizukuMissing: Boolean,
    val onOpen: (SettingsPage) -> Unit,
    val notifAccess: Boolean,
    val grants: Grants,
    val dnsRunning: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Until prefs are loaded, the page renders nothing at all.
        if (prefs != null) {
            HelperText("Choose which events the journal page shows.", null)
            SectionHeader("Event sources")
            SettingsCard {
                for (source in JournalSource.entries) {
                    val on = source.setting.get(prefs)
                    SwitchRow(
                        source.title,
                        null,
                        on,
                        { source.setting.set(vm, it) },
                    )
                    // Requirement notices appear only for enabled sources, so a disabled source
                    // never warns.
                    if (on) {
                        when (source.needs) {
                            EventNeeds.None -> {}

                            EventNeeds.Shizuku -> {
                                if (shizukuMissing) Needs("Needs Shizuku", "Set up") { onOpen(SettingsPage.ACCESS_SHIZUKU) }
                            }

                            EventNeeds.DnsRunning -> {
                                // Reading dnsRunning.value here ties this row to that state, so
                                // the notice appears or disappears as the DNS monitor stops or
                                // starts.
                                if (!dnsRunning.value) Needs("Needs DNS monitor", "DNS settings") { onOpen(SettingsPage.DNS_MONITOR) }
                            }

                            EventNeeds.NotificationAccess -> {
                                if (!notifAccess) Needs("Needs notification access", "Grant", true) { grants.openNotificationListener() }
                            }
                        }
                    }
                }
            }
            // Beside the Notifications source: whether its events carry the titles.
            SettingsCard(content = notificationTitlesCardContent(prefs, vm))
            SectionHeader("Logcat")
            SettingsCard {
                SwitchRow(
                    "Logcat events",
                    "Errors from the system log. Uses Shizuku.",
                    prefs.evLogcat,
                    {
                        vm.evLogcat.set(it)
                    },
                )
                // The same rule as the sources above applies: the Shizuku notice shows only while
                // logcat events are on.
                if (prefs.evLogcat && shizukuMissing) Needs("Needs Shizuku", "Set up") { onOpen(SettingsPage.ACCESS_SHIZUKU) }
                // The warnings switch stays visible but is disabled while logcat events are off,
                // and its stored value is left unchanged.
                SwitchRow(
                    "Include warnings",
                    null,
                    prefs.logcatWarnings,
                    {
                        vm.logcatWarnings.set(it)
                    },
                    enabled = prefs.evLogcat,
                )
            }
            SectionHeader("Privacy")
            SettingsCard {
                SettingRow(
                    "Hide sensitive events",
                    "Hide events that can contain private content or network details. " +
                        "You can still reveal each event individually.",
                ) {
                    ThreeStateSwitch(prefs.hideRisky) { vm.hideRisky.set(it) }
                }
            }
        }
    }
}
