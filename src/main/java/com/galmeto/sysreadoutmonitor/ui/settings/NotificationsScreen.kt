/*
 * Builds the Compose settings pages for the status-bar value and the delivery channels behind it.
 * NotificationsScreen reads prefs and a resume counter from SettingsViewModel and re-reads
 * notification permission, channel states, grant rows, Shizuku state and battery state whenever
 * that counter changes. It passes them down to StatusValueCard, ChannelLine and IconHelpCard.
 * StatusValueCard lists the metrics through ValueChoice, which uses missing() to mark grants still
 * needed, and draws a preview with StatusIconPreviewCard, IconPair and MockBar. Edits go back as
 * prefs-transforming lambdas to vm.update, and the on/off switch goes through switchFeature.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.data.SwitchResult
import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.term.Tone
import com.galmeto.sysreadoutmonitor.ui.Grants
import com.galmeto.sysreadoutmonitor.widget.Background
import com.galmeto.sysreadoutmonitor.widget.ChannelState
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.StatusIcon
import com.galmeto.sysreadoutmonitor.widget.StatusIconRenderer

// Colours of the mock status bars in the icon preview.
val BAR_DARK = Color(0xFF232627)
/**
 * Each bar's icon colour is the other bar's background, so the dark and light mock bars are exact
 * inverses of each other.
 */
val BAR_DARK_ICON = Color(0xFFFCFCFC)
val BAR_LIGHT = Color(0xFFFCFCFC)
val BAR_LIGHT_ICON = Color(0xFF232627)

/** What the Settings row underneath the switch shows for a delivery channel. */
@Composable
fun ChannelLine(
    state: ChannelState,
    onOpen: () -> Unit,
) {
    // Only a hidden channel gets a line; every other state shows nothing.
    val word = when (state) {
        // ON and BUNDLED fold into null, so the elvis return below leaves the composable before
        // any Row is emitted.
        ChannelState.OK, ChannelState.APP_BLOCKED -> null

        ChannelState.HIDDEN -> "Hidden in Android settings"

        ChannelState.MISSING -> null
    } ?: return
    Row(
        modifier = Modifier.padding(horizontal = SidePadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The state takes the full line; the button finishes it.
        StatusWord(ok = false, word, modifier = Modifier.weight(1f))
        // The 48dp minimum keeps the button a full touch target, even though the row around it is
        // padded by only 8dp vertically.
        TextButton(onClick = onOpen, modifier = Modifier.heightIn(min = Target)) { Text("Open Settings") }
    }
}

/**
 * Collapsible help for a missing status icon: the status channel's line, which appears only when
 * that channel is hidden, a shortcut to the app-wide notification settings, and a battery settings
 * shortcut that is left out once unrestricted is true.
 */
@Composable
fun IconHelpCard(
    channel: ChannelState,
    unrestricted: Boolean,
    onAppSettings: () -> Unit,
    onChannelSettings: () -> Unit,
    onBattery: () -> Unit,
) {
    ExpandCard("If the icon does not show", modifier = Modifier.padding(top = 8.dp)) {
        ChannelLine(channel, onChannelSettings)
        TextButton(onClick = onAppSettings, modifier = Modifier.heightIn(min = Target)) {
            Text("App notification settings")
        }
        if (!unrestricted) {
            TextButton(onClick = onBattery, modifier = Modifier.heightIn(min = Target)) {
                Text("Battery settings")
            }
        }
    }
}

/** The icon at its real size and enlarged, both tinted with [tint]. */
@Composable
internal fun IconPair(
    text: String,
    inverted: Boolean,
    tint: Color,
) {
    // The bitmap is rendered once per text and reused by both images below, which only scale and
    // tint it; inverted is not a key of this remember.
    val image = remember(text) { StatusIconRenderer(16).draw(text, inverted).asImageBitmap() }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small copy at 24dp, matching the doc's real size.
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(tint),
        )
        // Same bitmap at 72dp, three times the small copy, so the individual pixels can be made
        // out.
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            colorFilter = ColorFilter.tint(tint),
        )
    }
}

/**
 * Fakes a status bar: the clock and both icon texts as Text items in one FlowRow, drawn in
 * foreground on background. Items wrap onto a new line, 8dp below, when they do not fit across.
 * When outlined is true, a 1dp outline border in the theme colour is added along the same rounded
 * shape.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MockBar(
    clock: String,
    background: Color,
    foreground: Color,
    icon: String,
    criticalIcon: String,
    outlined: Boolean,
) {
    val shape = RoundedCornerShape(8.dp)
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .background(background, shape)
            .then(
                if (outlined) Modifier.border(1.dp, MaterialTheme.colorScheme.outline, shape) else Modifier,
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(clock, color = foreground)
        Text(icon, color = foreground)
        Text(criticalIcon, color = foreground)
    }
}

/**
 * Notifications page: re-reads system state on every resume, builds two launchers for system
 * settings, and shows a warning row when this app may not post notifications. It then shows the
 * status-value card, the widgets channel line and the icon help card.
 */
@Composable
fun NotificationsScreen(
    vm: SettingsViewModel,
    onOpen: (Route) -> Unit,
    onConsent: (Feature) -> Unit,
    onUp: () -> Unit,
) {
    val context = LocalContext.current
    val grants = LocalGrants.current
    val prefs by vm.prefs.collectAsState()
    // Notifications can be turned off in system Settings while we are
    // stopped, so everything below is read again on every resume.
    val resumes by vm.resumes.collectAsState()
    val canNotify = remember(resumes) { NotificationManagerCompat.from(context).areNotificationsEnabled() }
    val channels = remember(resumes) {
        // ensure runs inside the same remembered block as the two state reads, so both reads
        // happen after it on every resume.
        Background.ensure(context)
        // The pair is (status_value, widgets); these ids must match the ones passed to
        // openChannelSettings below, or a line would open the wrong channel.
        Background.state(context, "status_value") to Background.state(context, "widgets")
    }
    val pageAccessRows = remember(resumes) { grants.rows() }
    val shizukuOn = Grants.rememberShizukuAllowed(resumes)
    val unrestricted = remember(resumes) { Background.unrestricted(context) }
    SettingsScaffold(title = "Notifications", onUp = onUp) {
        // Both launchers start system settings screens for this package from the composition's
        // context.
        val openAppSettings = {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
        }
        val openChannelSettings = { channelId: String ->
            context.startActivity(
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channelId),
            )
        }
        // The warning row appears only while notifications are off for the whole app; the channel
        // lines below still show on their own.
        if (!canNotify) {
            Row(
                modifier = Modifier.padding(horizontal = SidePadding, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusWord(ok = false, "Notifications are off for this app", modifier = Modifier.weight(1f))
                TextButton(onClick = openAppSettings, modifier = Modifier.heightIn(min = Target)) {
                    Text("Open Settings")
                }
            }
        }
        StatusValueCard(
            prefs = prefs ?: return@SettingsScaffold,
            channel = channels.first,
            missing = { metric -> missing(metric, pageAccessRows, shizukuOn) },
            onSwitch = { on -> switchFeature(vm, grants, Feature.STATUS_BAR, on, onConsent) },
            onUpdate = { change -> vm.update(change) },
            onSetUpShizuku = { onOpen(Route.ACCESS_SHIZUKU) },
            onChannelSettings = { openChannelSettings("status_value") },
        )
        // The widgets channel gets only its hidden-state line, with no card of its own.
        ChannelLine(channels.second) { openChannelSettings("widgets") }
        IconHelpCard(
            channel = channels.first,
            unrestricted = unrestricted,
            onAppSettings = openAppSettings,
            onChannelSettings = { openChannelSettings("status_value") },
            onBattery = {
                context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            },
        )
    }
}

/**
 * Values page: does the same resume-driven re-read of grant rows and Shizuku state as
 * NotificationsScreen and hands them to CategoryList, together with the view model, grants and
 * navigation callback.
 */
@Composable
fun ReadoutValuesScreen(
    vm: SettingsViewModel,
    onOpen: (Route) -> Unit,
    onUp: () -> Unit,
) {
    val grants = LocalGrants.current
    val prefs by vm.prefs.collectAsState()
    // Grants can change while we are stopped, so the access list is read
    // again on every resume.
    val resumes by vm.resumes.collectAsState()
    val pageAccessRows = remember(resumes) { grants.rows() }
    val shizukuOn = Grants.rememberShizukuAllowed(resumes)
    SettingsScaffold(title = "Values", onUp = onUp) {
        ReadoutValuesContent(prefs, vm, pageAccessRows, shizukuOn, onOpen, grants)
    }
}

@Composable
internal fun StatusIconPreview(prefs: MonitorPrefs) {
    // An unknown stored id falls back to MEM, so the preview always has a metric to draw.
    val metric = Metric.byId[prefs.statusMetric] ?: Metric.MEM
    // The normal icon uses the sample value 37.0; if iconText gives null for it, the whole preview
    // card is skipped.
    val icon = StatusIcon.iconText(metric, 37.0) ?: return
    // The first sample value that reads as critical, shown inverted.
    val critical = if (prefs.statusInvertCritical) {
        // Candidates are tried in ascending order. For example, a metric whose tone first turns
        // CRIT at 95.0 previews the 95.0 icon. If none of the five samples is critical, critical
        // stays null and no inverted icon is shown.
        listOf(5.0, 10.0, 60.0, 95.0, 99.0).firstOrNull { metric.tone(it) == Tone.CRIT }
    } else {
        null
    }
    val criticalIcon = critical?.let { StatusIcon.iconText(metric, it) }
    SettingsCard(Modifier.padding(top = 8.dp)) {
        IconPair(icon, inverted = false, tint = MaterialTheme.colorScheme.onSurface)
        // Without a critical icon, both bars repeat the normal icon in the critical slot.
        MockBar("12:00", BAR_DARK, BAR_DARK_ICON, icon, criticalIcon ?: icon, outlined = false)
        MockBar("12:00", BAR_LIGHT, BAR_LIGHT_ICON, icon, criticalIcon ?: icon, outlined = true)
        if (criticalIcon != null) {
            IconPair(criticalIcon, inverted = true, tint = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/**
 * Status-value controls: the on/off switch with the status channel's line, a collapsible metric
 * picker whose header names the current choice, a live preview, and the invert-at-critical switch.
 * Every change leaves through onSwitch or onUpdate; nothing here writes prefs itself.
 */
@Composable
fun StatusValueCard(
    prefs: MonitorPrefs,
    channel: ChannelState,
    missing: (Metric) -> Access?,
    onSwitch: (Boolean) -> Unit,
    onUpdate: ((MonitorPrefs) -> MonitorPrefs) -> Unit,
    onSetUpShizuku: () -> Unit,
    onChannelSettings: () -> Unit,
) {
    // The switch row and the status channel's line (`ComponentsKt$SegmentedRow$6` body 3).
    SettingsCard(
        Modifier.padding(top = 8.dp),
        rememberComposableLambda(-1336571005, true, `ComponentsKt$SegmentedRow$6`(prefs, onSwitch, channel, onChannelSettings, 3)).unsafe(),
    )
    // An id no metric knows is shown as it is.
    val valueName = Metric.byId[prefs.statusMetric]?.let { metric ->
        when (metric) {
            Metric.BATTERY_LEVEL -> "Battery level"
            Metric.BATTERY_TEMP -> "Battery temperature"
            Metric.BATTERY_CURRENT -> "Battery current (mA)"
            Metric.BATTERY_POWER -> "Battery power (W)"
            Metric.MEM -> "Memory used"
            Metric.SWAP -> "Swap used"
            Metric.CPU_MHZ -> "CPU clock speed (% of maximum)"
            Metric.DISK -> "Internal storage used"
            Metric.NET_DOWN -> "Download speed"
            Metric.NET_UP -> "Upload speed"
            Metric.WIFI_RSSI -> "Wi-Fi signal (dBm)"
            Metric.MOBILE_RSSI -> "Mobile signal (dBm)"
            Metric.STEPS -> "Steps today"
            Metric.SCREEN_TIME -> "Screen time today"
            Metric.CPU_LOAD -> "CPU load"
            Metric.LOAD_AVG -> "Load average (1 min)"
            Metric.CORE_TEMP -> "Highest temperature"
        }
    } ?: prefs.statusMetric
    // The header shows the chosen metric's label, or the raw stored id when no metric matches it.
    // The chooser lists the metrics that fit first, then the ones that do not, disabled
    // (`ComponentsKt$SegmentedRow$6` body 4).
    val choose = { metric: Metric -> onUpdate { it.copy(statusMetric = metric.id) } }
    ExpandCard(
        "Value: $valueName",
        content = rememberComposableLambda(-1079277585, true, `ComponentsKt$SegmentedRow$6`(prefs, missing, onSetUpShizuku, choose, 4)).unsafe(),
    )
    // The preview reads the same prefs, so a new metric or invert setting shows up here on the
    // next recomposition.
    StatusIconPreviewCard(prefs)
    SettingsCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = SidePadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Invert the icon at critical values", modifier = Modifier.weight(1f))
            Switch(
                checked = prefs.statusInvertCritical,
                onCheckedChange = { on -> onUpdate { it.copy(statusInvertCritical = on) } },
            )
        }
        TextButton(onClick = onChannelSettings, modifier = Modifier.heightIn(min = Target)) {
            Text("Notification settings")
        }
    }
}

/**
 * One metric as a choice for the status-bar value, with a line underneath
 * when it still needs Shizuku.
 */
@Composable
internal fun ValueChoice(
    metric: Metric,
    selected: Boolean,
    access: Access?,
    onSetUp: () -> Unit,
    onSelect: () -> Unit,
) {
    // Only metrics that fit in the status-bar icon can be chosen.
    val blocked = if (metric in StatusIcon.ELIGIBLE) null else "Does not fit in the status bar icon. Use it in the readout or a widget."
    // The whole row is the click target; a blocked metric's row is disabled, so its onSelect never
    // fires.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .selectable(
                selected = selected,
                enabled = blocked == null,
                role = Role.RadioButton,
                onClick = onSelect,
            )
            .semantics {
                // A blocked row carries its reason as the state description, so a screen reader
                // hears why it cannot be picked.
                blocked?.let { stateDescription = it }
            }
            .padding(horizontal = SidePadding, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // With onClick null, the radio button only shows state, and the row's selectable is the
        // single click handler.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = blocked == null,
        )
        Text(
            when (metric) {
                Metric.BATTERY_LEVEL -> "Battery level"
                Metric.BATTERY_TEMP -> "Battery temperature"
                Metric.BATTERY_CURRENT -> "Battery current (mA)"
                Metric.BATTERY_POWER -> "Battery power (W)"
                Metric.MEM -> "Memory used"
                Metric.SWAP -> "Swap used"
                Metric.CPU_MHZ -> "CPU clock speed (% of maximum)"
                Metric.DISK -> "Internal storage used"
                Metric.NET_DOWN -> "Download speed"
                Metric.NET_UP -> "Upload speed"
                Metric.WIFI_RSSI -> "Wi-Fi signal (dBm)"
                Metric.MOBILE_RSSI -> "Mobile signal (dBm)"
                Metric.STEPS -> "Steps today"
                Metric.SCREEN_TIME -> "Screen time today"
                Metric.CPU_LOAD -> "CPU load"
                Metric.LOAD_AVG -> "Load average (1 min)"
                Metric.CORE_TEMP -> "Highest temperature"
            },
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        )
    }
    // The Shizuku line is offered only on metrics that can be chosen; other missing grants get no
    // line here.
    if (blocked == null && access == Access.SHIZUKU) {
        Row(
            modifier = Modifier.padding(start = SidePadding, end = SidePadding, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            StatusWord(ok = false, "Needs Shizuku", modifier = Modifier.weight(1f))
            TextButton(onClick = onSetUp, modifier = Modifier.heightIn(min = Target)) { Text("Set up") }
        }
    }
}

/**
 * What has to be granted before [m] can be collected, or null when nothing
 * has to: granted already, or no grant at all.
 */
fun missing(
    m: Metric,
    rows: List<AccessRow>,
    shizukuOn: Boolean?,
): Access? {
    // A metric that needs no grant returns null at once.
    val needed = m.access.takeIf { it != Access.NONE } ?: return null
    return when (needed) {
        // Shizuku counts as missing only when shizukuOn is exactly false; a null, unknown state
        // counts as not missing.
        Access.SHIZUKU -> needed.takeIf { shizukuOn == false }
        else -> {
            // Only a listed grant that is not given counts as missing.
            val row = rows.firstOrNull { it.item.access == needed }
            // A needed grant with no row counts as not missing; for example, an empty rows list
            // always gives null here.
            if (row != null && !row.granted) needed else null
        }
    }
}

/**
 * Applies the switch through Background.setFeature with the application context. A NeedsConsent
 * result hands the feature to onConsent and does nothing more. An Applied result that turns on a
 * feature needing the notification permission records that feature and the request time, then asks
 * for the permission. Turning a feature off never prompts.
 */
fun switchFeature(
    vm: SettingsViewModel,
    grants: Grants,
    feature: Feature,
    on: Boolean,
    onConsent: (Feature) -> Unit,
) {
    when (Background.setFeature(vm.getApplication<Application>(), feature, on)) {
        is SwitchResult.NeedsConsent -> onConsent(feature)

        is SwitchResult.Applied -> {
            // Turning a feature on may need the permission to post notifications.
            if (on && vm.needsNotificationPermission(feature)) {
                // The pending feature and the time stamp are both set before the request is made,
                // so they are already in place when it starts.
                vm.waitingForNotifications = feature
                // elapsedRealtime is monotonic and keeps counting in sleep, so wall-clock changes
                // cannot skew this stamp.
                Background.notificationAskAt = SystemClock.elapsedRealtime()
                grants.askNotificationPermission()
            }
        }
    }
}
