/*
 * Opens the settings screens at a route and feature read from the launching intent's extras, and
 * re-targets them when a later intent arrives. onCreate seeds a saveable SettingsNav from the
 * extras. onNewIntent parses the same extras into a Link held in Compose state. A LaunchedEffect
 * in the composition turns that Link into a new stack and then clears it. Grants reaches every
 * screen through LocalGrants, and its callbacks write into the view model.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.galmeto.sysreadoutmonitor.monitor.DnsLog
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.ui.Grants
import kotlinx.coroutines.flow.update

/**
 * Hosts the settings screens.
 *
 * A route extra opens a given screen; a later one arriving through
 * [onNewIntent] replaces the navigation of this instance.
 */
class SettingsActivity : ComponentActivity() {

    internal val vm: SettingsViewModel by viewModels()

    /** Permission and switch handling for the settings screens. */
    private val grants = Grants(
        activity = this,
        { vm.resumed() },
        onDnsMonitor = { enabled ->
            vm.update { it.copy(dnsVpn = enabled) }
            // The service follows the switch at once.
            if (enabled) DnsLog.start(vm.getApplication()) else DnsLog.stop(vm.getApplication())
            vm._resumes.update { it + 1 }
        },
        onNotificationsAnswered = { granted ->
            vm.notificationsAnswered(granted)
        },
    )

    /**
     * A target from [onNewIntent], applied to the navigation by the
     * composition and cleared afterwards.
     */
    private var link by mutableStateOf<Link?>(null, neverEqualPolicy())

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // A missing intent or extra hands null to AccessReader.parse and AccessReader.feature.
        val route = AccessReader.parse(intent?.getStringExtra("com.galmeto.sysreadoutmonitor.SETTINGS_ROUTE"))
        val feature = AccessReader.feature(intent?.getStringExtra("com.galmeto.sysreadoutmonitor.FEATURE"))

        setContent {
            SettingsTheme {
                // Saveable so the navigation survives recreation.
                val nav = rememberSaveable(saver = SettingsNav.Saver) {
                    // This block runs only on first composition; after recreation the saved stack
                    // and feature are restored instead, so the extras are not read again.
                    SettingsNav(listOf(route), feature)
                }

                // A later target replaces the navigation with the chain of
                // routes leading to it, root first.
                val entry = link
                // Keyed on the Link. Because the Link is cleared to null after use, requesting the
                // same target twice still restarts the effect: the key goes from null back to a
                // Link.
                LaunchedEffect(entry) {
                    val jump = entry ?: return@LaunchedEffect
                    // Builds the chain by following parent until null, then reverses it. For a
                    // route C whose parent is B, whose parent is A, this gives [A, B, C].
                    nav.stack = generateSequence(jump.route) { it.parent }
                        .toList().asReversed()
                    nav.feature = jump.feature
                    // Clearing restarts the effect with a null key, which returns at once.
                    link = null
                }

                // Grants provided to every settings screen.
                CompositionLocalProvider(LocalGrants provides grants) {
                    SettingsContent(
                        activity = this@SettingsActivity,
                        nav = nav,
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keep the new intent and hand its target to the composition.
        setIntent(intent)
        // Parsed the same way as in onCreate, so a relaunch can target any route or feature the
        // first launch could.
        val route = AccessReader.parse(intent.getStringExtra("com.galmeto.sysreadoutmonitor.SETTINGS_ROUTE"))
        val feature = AccessReader.feature(intent.getStringExtra("com.galmeto.sysreadoutmonitor.FEATURE"))
        // The state uses neverEqualPolicy, so every write invalidates the composition, even when
        // it equals the previous Link.
        link = Link(route, feature)
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, as well as from the first Grants callback.
        vm.resumed()
    }

    /** A requested target: the route and, if given, the feature. */
    private data class Link(
        val route: Route,
        val feature: Feature?,
    )

}
