/*
 * The settings host: draws the screen of the route on top of the navigation stack, keeps each
 * route's saveable state under its path (dropped when Back pops it, SettingsNavAction kind 0),
 * shows the view model's notices and the reason a notification option switched itself off as
 * snackbars, and holds the Shizuku session while the settings are up. System state the screens
 * show (placed widgets, Shizuku, notification access, channels) is read again on every resume.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import com.galmeto.sysreadoutmonitor.data.Consent
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.data.SwitchResult
import com.galmeto.sysreadoutmonitor.ui.Grants
import com.galmeto.sysreadoutmonitor.widget.Background
import com.galmeto.sysreadoutmonitor.widget.Widgets

/** The screen for each route of [nav]; [onExit] runs on Back at the root. */
@Composable
internal fun SettingsHost(vm: SettingsViewModel, nav: SettingsNav, onExit: () -> Unit) {
    // The holder is created here, above the route switch, so it outlives any one screen. The back
    // action and every route's SaveableStateProvider below share this one instance.
    val holder = rememberSaveableStateHolder()
    // This is keyed on nav, holder and onExit, so one action instance serves both the system Back
    // handler and each screen's own back button until one of those inputs changes.
    val back = remember(nav, holder, onExit) { SettingsNavAction(nav, holder, onExit, 0) }
    // Remembering this per nav hands screens a stable lambda. A push makes the route the stack's
    // last entry, which is what the host draws next.
    val open: (Route) -> Unit = remember(nav) { { route -> nav.push(route) } }
    val grants = LocalGrants.current
    val context = LocalContext.current
    // NoticeHost, the About screen and the host at the bottom of the Box all use this one state,
    // so their messages queue in a single place.
    val snackbar = remember { SnackbarHostState() }
    val prefs by vm.prefs.collectAsState()
    // Screens get the State object rather than its value, so only the parts that read
    // resumes.value recompose when the count changes.
    val resumes = vm.resumes.collectAsState()

    // The Shizuku session lives as long as the settings are shown.
    DisposableEffect(vm) {
        // Holding on entry and releasing on dispose pairs every hold with one release. If vm
        // changes, the old session is released before the new vm is held.
        vm.holdShizuku(true)
        onDispose { vm.holdShizuku(false) }
    }
    BackHandler(onBack = back)
    NoticeHost(snackbar, grants, vm)
    val dismissed = prefs?.dismissedNotice
    // This is keyed on the dismissed value. It runs once when the value turns from null to a
    // notice, does not run again while that value stays, and does nothing while it is null.
    LaunchedEffect(dismissed) { if (dismissed != null) dismissedNotice(dismissed, vm) }

    // Precondition: the stack is never empty, because last() on an empty list throws.
    val route = nav.stack.last()
    Box(Modifier.fillMaxSize()) {
        // Every Route has a distinct path (ROOT's is the empty one), so no two screens share saved
        // state.
        holder.SaveableStateProvider(route.path) {
            SettingsScreen(route, vm, nav, back, open, snackbar, resumes)
        }
        // The snackbar host is placed after the screen in the Box, so it draws on top of it.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }
}

/** The screen of one [route]. */
@Composable
private fun SettingsScreen(
    route: Route,
    vm: SettingsViewModel,
    nav: SettingsNav,
    back: () -> Unit,
    open: (Route) -> Unit,
    snackbar: SnackbarHostState,
    resumes: State<Int>,
) {
    val grants = LocalGrants.current
    val context = LocalContext.current
    val prefs by vm.prefs.collectAsState()
    // The feature is stored on nav before the push, because the consent screen reads nav.feature
    // when it is drawn.
    val onConsent: (Feature?) -> Unit = remember(nav) {
        { feature -> nav.feature = feature; nav.push(Route.BACKGROUND_CONSENT) }
    }
    when (route) {
        Route.ROOT -> {
            val running = vm.serviceRunning.collectAsState()
            val placed = rememberPlaced(vm, resumes.value)
            SettingsScaffold("Settings", back) {
                CategoryListContent(prefs, vm, open, running, placed, resumes)
            }
        }
        Route.PAGES_DISPLAY -> SettingsScaffold("Pages and display", back) {
            // DisplayScreenContent hands back a path string, and AccessReader.parse turns it into
            // the Route that is pushed.
            DisplayScreenContent(prefs, vm) { nav.push(AccessReader.parse(it)) }
        }
        // PagesScreenLambda0 is built and invoked at once. The same class with kind 2 serves
        // BACKGROUND and with kind 1 serves ACCESS_SHIZUKU.
        Route.PAGES -> PagesScreenLambda0(vm, back, 0)()
        Route.PAGES_WIDGETS -> {
            val placed = rememberPlaced(vm, resumes.value)
            // Live updates open Background; while consent is missing the switch stored nothing and
            // the consent screen for widgets opens instead.
            val openFromWidgets: (Route) -> Unit = { target ->
                val needsConsent = Consent.switch(prefs ?: MonitorPrefs(), Feature.WIDGETS, true) is SwitchResult.NeedsConsent
                if (target == Route.BACKGROUND && needsConsent) onConsent(Feature.WIDGETS) else open(target)
            }
            // openFromWidgets is not remembered, so it is rebuilt on each recomposition and checks
            // consent against the newest prefs, falling back to MonitorPrefs() while prefs is
            // null.
            SettingsScaffold("Live widgets", back) {
                WidgetsContent(prefs, placed, vm, openFromWidgets, resumes, context)
            }
        }
        Route.PAGES_NOTIFICATIONS -> {
            // Each remember below is keyed on this count, so all of them read again after every
            // resume, for example on returning from the system's notification settings.
            val resumeCount = resumes.value
            val enabled = remember(resumeCount) { NotificationManagerCompat.from(context).areNotificationsEnabled() }
            // (status value, widgets and readout) channels, as NotificationsScreen reads them.
            val channels = remember(resumeCount) {
                // Background.ensure runs inside the same remember, so it is repeated right before
                // the channel states are read.
                Background.ensure(context)
                Background.state(context, "status_value") to Background.state(context, "widgets")
            }
            val rows = remember(resumeCount) {
                // Each grant row becomes a triple of its title, its GRANTED or MISSING status and
                // its access tag, which may be null.
                grants.rows().map { row ->
                    Triple<CharSequence, CoreStatus, String?>(
                        row.item.title,
                        if (row.granted) CoreStatus.GRANTED else CoreStatus.MISSING,
                        row.item.access?.tag,
                    )
                }
            }
            val shizukuAllowed = Grants.rememberShizukuAllowed(resumeCount)
            val unrestricted = remember(resumeCount) { Background.unrestricted(context) }
            SettingsScaffold("Notifications", back) {
                // The screen's null route target is mapped to ACCESS_SHIZUKU before open is
                // called.
                NotificationsScreenContent(
                    prefs, enabled, channels, rows, shizukuAllowed, vm, grants, onConsent,
                    { target -> open(target ?: Route.ACCESS_SHIZUKU) }, unrestricted,
                )
            }
        }
        Route.NOTIFY_VALUES -> ReadoutValuesScreen(vm, open, back)
        Route.BACKGROUND -> PagesScreenLambda0(vm, back, 2)()
        // nav.feature here is whatever the last onConsent call stored. onDone pops this screen
        // through the shared back action.
        Route.BACKGROUND_CONSENT -> ConsentScreen(nav.feature, grants, vm, onDone = back)
        Route.PERMISSIONS_GRANTS -> {
            // The grant rows are read again on each resume, so a permission granted in system
            // settings shows as soon as the user returns.
            val rows = remember(resumes.value) { grants.rows() }
            SettingsScaffold(
                "Permissions and Shizuku",
                back,
                content = rememberComposableLambda(
                    -1519431562, true, `ComponentsKt$SegmentedRow$6`(rows, grants, vm, open),
                ).unsafe<@Composable ColumnScope.() -> Unit>(),
            )
        }
        Route.ACCESS_SHIZUKU -> PagesScreenLambda0(vm, back, 1)()
        Route.DNS_MONITOR -> DnsScreen(vm, open, back)
        Route.JOURNAL_LOGGING -> {
            // Only an explicit false counts as missing. A null result leaves shizukuMissing false.
            val shizukuMissing = Grants.rememberShizukuAllowed(resumes.value) == false
            val notifAccess = remember(resumes.value) {
                // Notification access counts as granted when this app's package appears among the
                // enabled listener packages.
                context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)
            }
            // collectAsState's state object is a MutableState (produceState).
            val dnsRunning = vm.dnsRunning.collectAsState().unsafe<MutableState<Boolean>>()
            SettingsScaffold("Event journal", back) {
                with(JournalScreenContent(prefs, vm, shizukuMissing, open, notifAccess, grants, dnsRunning)) { Content() }
            }
        }
        Route.ABOUT_ABOUT -> {
            // The scope belongs to the About screen's composition, so coroutines started from it
            // are cancelled when the screen leaves the stack.
            val scope = rememberCoroutineScope()
            SettingsScaffold(
                "About",
                back,
                content = rememberComposableLambda(
                    1713587047, true, AboutScreenContent(vm, context, open, scope, snackbar, 0),
                ).unsafe<@Composable ColumnScope.() -> Unit>(),
            )
        }
        Route.FONT_LICENCE -> FontLicenceScreen(back)
    }
}

/** The ids of the placed widgets, read again on each resume; null while reading. */
@Composable
private fun rememberPlaced(vm: SettingsViewModel, resumes: Int): List<Int>? {
    val context = LocalContext.current
    val widgets by vm.widgets.collectAsState()
    // The produced value starts as null. It is read again whenever the resume count or the widget
    // map changes, and a null map counts as empty. On a key change the previous list stays until
    // the new read replaces it.
    val placed by produceState<List<Int>?>(null, resumes, widgets) {
        value = Widgets.placed(context, widgets ?: emptyMap()).map { it.id }
    }
    return placed
}
