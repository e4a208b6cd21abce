/*
 * Builds the "DNS and names" settings screen from state the view model exposes: preferences,
 * whether the DNS VPN is running, the Shizuku state and a resume counter. Until preferences
 * arrive, the scaffold body is empty. The DNS section derives a three-way status from the switch
 * and the running flag, and warns when Private DNS is set to a hostname. The Names section writes
 * its switch straight into preferences and, whenever Shizuku is not READY, shows its state with a
 * link to the Shizuku settings route.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.monitor.ShizukuState

val WHAT_IT_DOES = listOf(
    "It is a local VPN that routes only DNS lookups.",
    "It passes each lookup on unchanged to your network's DNS server and sends nothing elsewhere.",
    "Android allows one VPN at a time. Apps with their own encrypted DNS bypass it.",
)

/** The "DNS and names" settings screen. */
@Composable
fun DnsScreen(vm: SettingsViewModel, onOpen: (Route) -> Unit, onUp: () -> Unit) {
    val grants = LocalGrants.current
    val context = LocalContext.current
    val prefs = vm.prefs.collectAsState().value
    val running by vm.dnsRunning.collectAsState()
    val shizuku by vm.shizukuState.collectAsState()
    val resumes by vm.resumes.collectAsState()
    // Private DNS set to a provider hostname bypasses the monitor; rechecked on every resume.
    val privateDns = remember(resumes) {
        // Any other mode, including a missing setting, which reads as null, gives false.
        Settings.Global.getString(context.contentResolver, "private_dns_mode") == "hostname"
    }

    SettingsScaffold("DNS and names", onUp) {
        // A null value means preferences are not loaded yet, so the rest of the body is skipped.
        prefs ?: return@SettingsScaffold
        SectionHeader("DNS monitor")
        SwitchRow(
            title = "DNS monitor",
            summary = "Shows which app looks up which server name.",
            checked = prefs.dnsVpn,
            onCheckedChange = { grants.toggleDnsVpn(it) },
        )
        // The preference wins over the running flag: switch on but nothing running gives
        // NOT_RUNNING, and switch off gives OFF even if running is still true.
        val dnsState = when {
            !prefs.dnsVpn -> DnsState.OFF
            running -> DnsState.RUNNING
            else -> DnsState.NOT_RUNNING
        }
        if (dnsState != DnsState.OFF) {
            StatusWord(dnsState == DnsState.RUNNING, dnsState.text,
                Modifier.padding(horizontal = SidePadding))
        }
        if (privateDns) {
            HelperText(
                "Private DNS is set to a specific provider, so Android sends " +
                    "lookups there and the monitor sees none. Set it to Automatic " +
                    "or Off to use the monitor.",
                null)
            FilledTonalButton(
                onClick = { grants.open(Intent(Settings.ACTION_WIRELESS_SETTINGS)) },
                Modifier.padding(horizontal = SidePadding).heightIn(min = Target),
            ) { Text("Open Network & internet settings") }
        }
        ExpandCard("What this does",
            Modifier.padding(top = 8.dp)) {
            BulletList(WHAT_IT_DOES)
        }

        SectionHeader("Names")
        SwitchRow(
            title = "Look up server names",
            summary = "For connections the DNS monitor did not see. " +
                "Uses Shizuku.",
            checked = prefs.resolveHosts,
            onCheckedChange = { on -> vm.update { it.copy(resolveHosts = on) } },
        )
        val s = shizuku
        // A null state means Shizuku has not been checked yet.
        if (s == null) {
            HelperText("Shizuku: ${"Checking…".lowercase()}", null)
        } else if (s != ShizukuState.READY) {
            // The label is chosen by the entry's position in ShizukuState, so reordering that enum
            // changes which text each state shows.
            val label = when (s.ordinal) {
                0 -> "Off"
                1 -> "Not installed"
                2 -> "Installed, not running"
                3 -> "Too old (needs version 11 or newer)"
                4 -> "Running, not allowed yet"
                5 -> "Connecting"
                6 -> "Helper keeps failing"
                7 -> "Connected"
                else -> throw NoWhenBranchMatchedException()
            }
            HelperText("Needs Shizuku: ${label.lowercase()}.", null)
            // Only offered while Shizuku is known and not READY.
            TextButton(onClick = { onOpen(Route.ACCESS_SHIZUKU) },
                Modifier.padding(horizontal = 8.dp).heightIn(min = Target)) {
                Text("Open Shizuku settings")
            }
        }
    }
}
