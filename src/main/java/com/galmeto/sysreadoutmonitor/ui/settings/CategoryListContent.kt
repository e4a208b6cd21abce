/*
 * Builds the settings screen's content for the top category list, the permanent readout card, the
 * readout value picker and the live widgets page. Each composable reads MonitorPrefs and turns it
 * into summaries, switches and radio rows. Every change goes back through SettingsViewModel
 * methods, and these composables never edit prefs themselves. Navigation goes out through the
 * onOpen callback with a SettingsCategory. A resume counter held in State keys the remembered
 * checks of grants, Shizuku and notification blocking, so they are redone whenever the screen
 * resumes. While prefs is null, most summaries are null and the pages show nothing.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.appwidget.AppWidgetManager
import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat

import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.data.ReadoutLock
import com.galmeto.sysreadoutmonitor.ui.Grants
import com.galmeto.sysreadoutmonitor.widget.ChannelState
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.WidgetDraw
import com.galmeto.sysreadoutmonitor.widget.ServiceStatus

import java.util.Locale

/** The categories list. */
@Composable
internal fun ColumnScope.CategoryListContent(
    prefs: MonitorPrefs?,
    model: SettingsViewModel,
    onOpen: (SettingsCategory) -> Unit,
    running: State<Boolean>,
    placed: List<Int>?,
    resumes: State<Int>,
) {
    // Null while prefs is null. OFF wins whenever serviceWanted is false, whatever running says;
    // only a wanted service splits into RUNNING or NOT_RUNNING.
    val status = prefs?.let {
        val isRunning = running.value
        if (!it.serviceWanted) ServiceStatus.OFF else if (isRunning) ServiceStatus.RUNNING else ServiceStatus.NOT_RUNNING
    }
    // The restart card appears only for a wanted service that is not running; OFF and null prefs
    // show no card.
    if (status == ServiceStatus.NOT_RUNNING) {
        StatusCard("Background activity is switched on but not running.", model::startNow)
    }
    // Locale.US keeps the decimal point a dot so the replace can match: 14.0 gives "14 sp", while
    // 14.5 stays "14.5 sp".
    val pagesSummary = prefs?.let {
        "${"%.1f sp".format(Locale.US, it.textSp).replace(".0 sp", " sp")} text, refresh every ${it.intervalSec} s"
    }
    CategoryRow("Pages and display", pagesSummary, { onOpen(SettingsCategory.PAGES_DISPLAY) }, icon = Icons.AutoMirrored.Filled.List)
    // Without the placed list only On or Off shows; with it, three ids give "On · 3 widgets
    // placed".
    val widgetsSummary = prefs?.let {
        buildString {
            append(if (it.widgetsOn) "On" else "Off")
            if (placed != null) append(
                " · " + when (placed.size) {
                    0 -> "no widget placed"
                    1 -> "1 widget placed"
                    else -> "${placed.size} widgets placed"
                }
            )
        }
    }
    CategoryRow("Live widgets", widgetsSummary, { onOpen(SettingsCategory.PAGES_WIDGETS) }, icon = Icons.Filled.Home)
    val notificationsSummary = prefs?.let {
        // A value counts as on only when its own flag and backgroundAccepted are both true, so
        // statusOn with background not accepted still reads off.
        val status = it.statusOn && it.backgroundAccepted
        val permanent = it.readoutOn && it.backgroundAccepted
        "Status-bar value ${if (status) "on" else "off"} · Readout ${if (permanent) "on" else "off"}"
    }
    CategoryRow("Notifications", notificationsSummary, { onOpen(SettingsCategory.PAGES_NOTIFICATIONS) }, icon = Icons.Filled.Notifications)
    val backgroundSummary = prefs?.let {
        val isRunning = running.value
        // Repeats the status rule used for the card above; the running summary quotes
        // widgetIntervalSec, not the intervalSec shown for pages.
        when (if (!it.serviceWanted) ServiceStatus.OFF else if (isRunning) ServiceStatus.RUNNING else ServiceStatus.NOT_RUNNING) {
            ServiceStatus.OFF -> "Off"
            ServiceStatus.RUNNING -> "Running · every ${it.widgetIntervalSec} s"
            ServiceStatus.NOT_RUNNING -> "Switched on, not running"
        }
    }
    CategoryRow("Background activity", backgroundSummary, { onOpen(SettingsCategory.BACKGROUND) }, icon = Icons.Filled.Refresh)
    // Grants comes from the LocalGrants composition local rather than from a parameter.
    val grants = LocalGrants.current
    val dnsRunning = model.dnsRunning.collectAsState()
    // Re-read whenever the screen resumes, since grants change outside the app.
    val resumeCount = resumes.value
    // The summary is cached until the counter changes; other recompositions reuse it.
    val grantsSummary = remember(resumeCount) { summary(grants.rows()) }
    val shizuku = Grants.rememberShizukuAllowed(resumes.value)
    // This summary does not depend on prefs, so the row always has one; an unknown Shizuku state
    // (null) adds no suffix.
    val permissionsSummary = grantsSummary + when (shizuku) {
        null -> ""
        true -> " · Shizuku connected"
        false -> " · Shizuku not connected"
    }
    CategoryRow("Permissions and Shizuku", permissionsSummary, { onOpen(SettingsCategory.PERMISSIONS_GRANTS) }, icon = Icons.Filled.Lock)
    val dnsSummary = prefs?.let {
        val runningMonitor = dnsRunning.value
        // OFF when dnsVpn is false; otherwise the monitor flag picks RUNNING or NOT_RUNNING, and
        // the state supplies the summary wording.
        val state = if (!it.dnsVpn) DnsState.OFF else if (runningMonitor) DnsState.RUNNING else DnsState.NOT_RUNNING
        "DNS monitor ${state.summary}"
    }
    CategoryRow("DNS and names", dnsSummary, { onOpen(SettingsCategory.DNS_MONITOR) }, icon = Icons.Filled.Search)
    // Counts JournalSource entries whose setting reads true in prefs, plus one for logcat: four
    // app sources and logcat on give "5 of 9 sources on".
    val journalSummary = prefs?.let { p ->
        val apps = JournalSource.entries.count { it.setting.get(p) }
        val logcat = if (p.evLogcat) 1 else 0
        "${apps + logcat} of 9 sources on"
    }
    CategoryRow("Event journal", journalSummary, { onOpen(SettingsCategory.JOURNAL_LOGGING) }, icon = Icons.Filled.DateRange)
    // Like Permissions, the About summary does not depend on prefs.
    CategoryRow("About", "Version ${model.version}", { onOpen(SettingsCategory.ABOUT_ABOUT) }, icon = Icons.Filled.Info)
}

/** The permanent readout card of the notifications page. */
@Composable
internal fun ColumnScope.ReadoutCardContent(
    prefs: MonitorPrefs,
    model: SettingsViewModel,
    grants: Grants,
    onRequestPermission: (Feature) -> Unit,
    onOpen: (SettingsCategory) -> Unit,
    channels: Pair<ChannelState, ChannelState>,
) {
    // The switch shows on only if backgroundAccepted is also true; toggling passes grants and the
    // permission callback along to setReadout.
    SwitchRow(
        "Permanent readout",
        "Show chosen values in a notification.",
        prefs.readoutOn && prefs.backgroundAccepted,
        { on -> model.setReadout(on, grants, onRequestPermission) },
    )
    // With no chosen metrics the row reads None.
    val values = WidgetDraw.of(prefs.notifyMetrics).joinToString(", ") { it.label }.ifEmpty { "None" }
    CategoryRow("Values", values, { onOpen(SettingsCategory.NOTIFY_VALUES) })
    Text(
        "Lock screen",
        Modifier
            .padding(start = SidePadding, top = 16.dp, end = SidePadding, bottom = 4.dp)
            .semantics { heading() },
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
    // selectableGroup plus a selectable Row with Role.RadioButton make each whole row one radio
    // target for taps and accessibility.
    Column(Modifier.selectableGroup()) {
        ReadoutLock.entries.forEach { lock ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = Target)
                    .selectable(
                        selected = prefs.readoutLock == lock,
                        role = Role.RadioButton,
                        onClick = { model.setReadoutLock(lock) },
                    )
                    .padding(horizontal = SidePadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the button itself takes no clicks; the selectable row handles
                // them and sets the lock.
                RadioButton(selected = prefs.readoutLock == lock, onClick = null)
                Column(Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp)) {
                    Text(
                        when (lock) {
                            ReadoutLock.HIDE -> "Hide"
                            ReadoutLock.SYSTEM -> "Phone setting decides"
                            ReadoutLock.SHOW -> "Show values"
                        },
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Only the SYSTEM choice carries a hint line.
                    val hint = when (lock) {
                        ReadoutLock.HIDE -> null
                        ReadoutLock.SYSTEM -> "Values show unless your phone hides sensitive notification content."
                        ReadoutLock.SHOW -> null
                    }
                    if (hint != null) {
                        Text(
                            hint,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
    HelperText("Android's own setting for sensitive notifications can hide more.")
    // Uses the second state of the channel pair; tapping the line opens channel settings through
    // grants.
    ChannelLine(channels.second, { grants.openChannelSettings() })
    CategoryRow("Android notification settings", null, { grants.openNotificationSettings() })
}

/** The page that picks the values of the permanent readout. */
@Composable
internal fun ColumnScope.ReadoutValuesContent(
    prefs: MonitorPrefs?,
    model: SettingsViewModel,
    available: List<AccessRow>,
    shizuku: Boolean?,
    onOpen: (SettingsCategory) -> Unit,
    grants: Grants,
) {
    if (prefs != null) {
        // Stored metric ids, after Metric.of turns the prefs value into metrics.
        val selected = WidgetDraw.of(prefs.notifyMetrics).map { it.id }
        // The picker gets the current ids, a callback saving new ids, a lock reason per id from
        // the available metrics and the Shizuku state, and a per-id request through grants that
        // may open another category.
        ValuesPickerList(
            selected,
            6,
            { ids -> model.setNotifyMetrics(ids) },
            { id -> missing(id, available, shizuku) },
            { id -> grants.requestFor(id, onOpen) },
            0,
        )
    }
}

/** The live widgets page. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.WidgetsContent(
    prefs: MonitorPrefs?,
    placed: List<Int>?,
    model: SettingsViewModel,
    onOpen: (SettingsCategory) -> Unit,
    resumes: State<Int>,
    context: Context,
) {
    // Until prefs loads, the page is empty.
    if (prefs != null) {
        SettingsCard { WidgetOptions(prefs, model, onOpen) }
        // Re-checked on every resume: the user may change it in the system settings.
        val resumeCount = resumes.value
        // Blocked is the negation of areNotificationsEnabled, cached until the next resume.
        val blocked = remember(resumeCount) {
            !NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
        // The warning shows only while widgets are on; with widgets off a block is not mentioned.
        if (prefs.widgetsOn && blocked) {
            Row(
                Modifier.padding(horizontal = SidePadding, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StatusWord(
                    false,
                    "Notifications are blocked. The service has no visible notification.",
                )
            }
        }

        SectionHeader("Placed widgets")
        // A null list means the placed ids are still being read, which differs from an empty list.
        when {
            placed == null -> HelperText("Reading the placed widgets…")
            placed.isEmpty() -> HelperText("No widget placed yet.")
            else -> SettingsCard { PlacedWidgets(placed, prefs, context) }
        }
        SectionHeader("Add a widget")
        // Computed once while this stays in composition, with no key; any exception from the
        // widget manager counts as unsupported.
        val pinSupported = remember {
            runCatching { AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported }.getOrDefault(false)
        }
        // Without pin support the Add buttons are left out, but the helper text below always
        // explains the manual route.
        if (pinSupported) {
            FlowRow(Modifier.padding(horizontal = SidePadding)) {
                AddWidgetButtons(context)
            }
        }
        HelperText(
            "If your launcher does not support the Add buttons, open its widget list and add \"SR Monitor\". " +
                "A new widget gets the default values. Tap Edit to change it. Remove a widget in your launcher.",
        )
    }
}
