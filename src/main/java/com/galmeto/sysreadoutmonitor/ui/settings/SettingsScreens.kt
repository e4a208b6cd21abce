/*
 * The screen functions of Pages (order and visibility with Undo), Background activity (with its
 * three confirm dialogs), the font licence, and the screen of a route that has no screen of its
 * own. Also the page-order edits PagesScreenContent and its actions call.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.term.Tone
import com.galmeto.sysreadoutmonitor.ui.Hack
import com.galmeto.sysreadoutmonitor.widget.Background
import com.galmeto.sysreadoutmonitor.widget.ChannelState
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.StatusIcon

/** The interval the consent text quotes before the prefs are loaded. */
const val DEFAULT_REFRESH_SECONDS = 2

/** Whether an access a core reading needs is given. */
enum class CoreStatus { GRANTED, MISSING }

/** [order] with [page] moved to [target]. */
internal fun moveTo(p: MonitorPrefs, page: Page, target: Int): MonitorPrefs =
    p.movePage(page, target - Page.arrange(p.order, emptySet()).indexOf(page))

/** [page] hidden if shown, shown if hidden. */
internal fun togglePage(p: MonitorPrefs, page: Page): MonitorPrefs =
    showPage(p, page, toShow = page.tab in p.hidden)

/** [page] shown ([toShow]) or hidden. */
internal fun showPage(p: MonitorPrefs, page: Page, toShow: Boolean): MonitorPrefs =
    p.copy(hidden = if (toShow) p.hidden - page.tab else p.hidden + page.tab)

/** The Pages screen: edit order, drag, arrows, hide with Undo (PagesScreenContent). */
@Composable
internal fun PagesScreen(vm: SettingsViewModel, onBack: () -> Unit) {
    val prefs by vm.prefs.collectAsState()
    val editOrder = rememberSaveable { mutableStateOf(false) }
    val dragging = remember { mutableStateOf<Page?>(null) }
    val rowPx = remember { mutableIntStateOf(0) }
    val dragY = remember { mutableFloatStateOf(0f) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    SettingsScaffold("Pages", onBack, snackbar) {
        PagesScreenContent(prefs, editOrder, vm, scope, dragging, rowPx, dragY, snackbar)(this)
    }
}

/** The Background activity screen (BackgroundScreenScaffold) and its confirm dialogs. */
@Composable
internal fun BackgroundScreen(vm: SettingsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val grants = LocalGrants.current
    val prefs by vm.prefs.collectAsState()
    val resumes by vm.resumes.collectAsState()
    val deleteDialog = rememberSaveable { mutableStateOf(false) }
    val withdrawDialog = rememberSaveable { mutableStateOf(false) }
    val wakeLockDialog = rememberSaveable { mutableStateOf(false) }
    // Both states come from produceState, whose state object is a MutableState.
    val running = vm.serviceRunning.collectAsState().unsafe<MutableState<Boolean>>()
    val historyBytes = produceState(0L, resumes) { backgroundScreenHistoryBytes(context) }
        .unsafe<MutableState<Long>>()
    val unrestricted = remember(resumes) { Background.unrestricted(context) }
    SettingsScaffold("Background activity", onBack) {
        BackgroundScreenScaffold(
            prefs, vm, deleteDialog, withdrawDialog, running, wakeLockDialog,
            unrestricted, grants, context, historyBytes, this,
        )
    }
    if (deleteDialog.value) {
        Confirm(
            "Delete history?",
            "The history kept on this phone is deleted. Widgets and graphs start again empty.",
            "Delete",
            { deleteDialog.value = false; BackgroundScreenLambda4(vm, 1)() },
            { deleteDialog.value = false },
        )
    }
    if (withdrawDialog.value) {
        Confirm(
            "Withdraw consent?",
            "Live widgets, the status-bar value and the readout are switched off and the service stops.",
            "Withdraw",
            { withdrawDialog.value = false; BackgroundScreenLambda4(vm, 2)() },
            { withdrawDialog.value = false },
        )
    }
    if (wakeLockDialog.value) {
        Confirm(
            "Keep the processor awake?",
            "Readings stay on time with the screen off, at the cost of more battery.",
            "Keep awake",
            { wakeLockDialog.value = false; BackgroundScreenLambda4(vm, 0)() },
            { wakeLockDialog.value = false },
        )
    }
}

/** The licence of the bundled Hack font, read from the assets. */
@Composable
internal fun FontLicenceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val text by produceState<String?>(null) { loadFontLicence(context) }
    SettingsScaffold("Font licence", onBack) {
        Text(
            text ?: "…",
            Modifier.padding(SidePadding),
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = Hack),
        )
    }
}

/** A route without a screen of its own ("Available in a later step", StatusCardLambda id 6). */
@Composable
internal fun LaterScreen(route: Route, onBack: () -> Unit) {
    SettingsScaffold(
        "Settings",
        onBack,
        content = rememberComposableLambda(-849612056, true, StatusCardLambda(6))
            .unsafe<@Composable ColumnScope.() -> Unit>(),
    )
}

/**
 * The status icon preview card (`ComponentsKt$SegmentedRow$6` body 2): the icon for a normal level
 * and, when inverting at critical is on, for the first critical sample, as StatusIconPreview picks
 * them, drawn on a dark and a light mock bar.
 */
@Composable
internal fun StatusIconPreviewCard(prefs: MonitorPrefs) {
    val metric = Metric.byId[prefs.statusMetric] ?: Metric.MEM
    val icon = StatusIcon.iconText(metric, 37.0) ?: return
    val critical = if (prefs.statusInvertCritical) {
        listOf(5.0, 10.0, 60.0, 95.0, 99.0).firstOrNull { metric.tone(it) == Tone.CRIT }
    } else {
        null
    }
    val criticalIcon = critical?.let { StatusIcon.iconText(metric, it) }
    SettingsCard(
        Modifier.padding(top = 8.dp),
        rememberComposableLambda(-747608767, true, `ComponentsKt$SegmentedRow$6`(icon, criticalIcon, prefs, critical, 2)).unsafe(),
    )
}

/** "If the icon does not show": the numbered checks with their results and fix buttons. */
@Composable
internal fun IconHelpChecks(
    channel: ChannelState,
    unrestricted: Boolean,
    onAppSettings: () -> Unit,
    onChannelSettings: () -> Unit,
    onBattery: () -> Unit,
) {
    val checks = NotificationsScreenIconHelpCardLambda(channel, unrestricted, onAppSettings, onChannelSettings, onBattery)
    ExpandCard(
        "If the icon does not show",
        Modifier.padding(top = 8.dp),
        rememberComposableLambda(208800500, true, checks).unsafe(),
    )
}

/**
 * The status-value card as NotificationsScreenContent calls it: [statusOf] gives the state of the
 * access row with a label and the Shizuku state, from which each metric's missing access follows.
 */
@Composable
fun StatusValueCard(
    prefs: MonitorPrefs,
    channel: ChannelState,
    statusOf: (CharSequence) -> Pair<CoreStatus?, Boolean?>,
    onSetEnabled: (Boolean) -> Unit,
    onUpdate: ((MonitorPrefs) -> MonitorPrefs) -> Unit,
    onOpen: () -> Unit,
    onFix: () -> Unit,
) {
    StatusValueCard(
        prefs = prefs,
        channel = channel,
        missing = { metric ->
            when (val needed = metric.access) {
                Access.NONE -> null
                Access.SHIZUKU -> needed.takeIf { statusOf("").second == false }
                else -> {
                    val title = AccessItem.entries.firstOrNull { it.access == needed }?.title
                    needed.takeIf { title != null && statusOf(title).first == CoreStatus.MISSING }
                }
            }
        },
        onSwitch = onSetEnabled,
        onUpdate = onUpdate,
        onSetUpShizuku = onOpen,
        onChannelSettings = onFix,
    )
}
