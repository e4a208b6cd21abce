/*
 * The settings edits the screens call on SettingsViewModel. Each plain setter stores one field
 * through update; the feature switches go through switchFeature or Background so consent, the
 * notification permission and the service follow. Toggle hands a stored flag to a screen as an
 * object with set(on).
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.app.Application
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.data.ReadoutLock
import com.galmeto.sysreadoutmonitor.page.Setting
import com.galmeto.sysreadoutmonitor.ui.Grants
import com.galmeto.sysreadoutmonitor.widget.Background

/** One stored flag with its setter, e.g. `vm.evLogcat.set(true)`. */
class Toggle(
    private val vm: SettingsViewModel,
    private val apply: (MonitorPrefs, Boolean) -> MonitorPrefs,
) {
    fun set(on: Boolean) = vm.update { apply(it, on) }
}

/** Logcat events in the journal. */
val SettingsViewModel.evLogcat get() = Toggle(this) { p, on -> Setting.LOGCAT.set(p, on) }

/** Logcat warnings besides errors. */
val SettingsViewModel.logcatWarnings get() = Toggle(this) { p, on -> Setting.LOGCAT_WARNINGS.set(p, on) }

/** Hide sensitive journal events. */
val SettingsViewModel.hideRisky get() = Toggle(this) { p, on -> p.copy(hideRisky = on) }

/** The page refresh interval in seconds. */
fun SettingsViewModel.setInterval(sec: Int) = update { it.copy(intervalSec = sec) }

/** The background (widget) interval in seconds. */
fun SettingsViewModel.setWidgetInterval(sec: Int) = update { it.copy(widgetIntervalSec = sec) }

fun SettingsViewModel.setBanner(on: Boolean) = update { Setting.BANNER.set(it, on) }

fun SettingsViewModel.setRememberPage(on: Boolean) = update { Setting.REMEMBER_PAGE.set(it, on) }

fun SettingsViewModel.setNotifTitles(on: Boolean) = update { Setting.NOTIF_TITLES.set(it, on) }

/**
 * Live widget updates through the consent rule, as the other features switch: without consent
 * nothing is stored (the host opens the consent screen); the service is started or stopped to match.
 */
fun SettingsViewModel.setWidgetsOn(on: Boolean) {
    Background.setFeature(getApplication<Application>(), Feature.WIDGETS, on)
}

/** Starts the background service again (BackgroundScreenLambda4 kind 3). */
fun SettingsViewModel.startNow() = BackgroundScreenLambda4(this, 3).invoke()

/** The permanent readout switch, through consent and the notification permission. */
internal fun SettingsViewModel.setReadout(on: Boolean, grants: Grants, onConsent: (Feature) -> Unit) =
    switchFeature(this, grants, Feature.READOUT, on, onConsent)

fun SettingsViewModel.setReadoutLock(lock: ReadoutLock) = update { it.copy(readoutLock = lock) }

/** The readout's values, in order. */
fun SettingsViewModel.setNotifyMetrics(ids: List<String>) = update { it.copy(notifyMetrics = ids) }

/**
 * Records consent and switches [feature] on, then asks for the notification permission where the
 * feature needs it (AboutScreenActionLambda's consent branch, with nothing to run after).
 */
internal fun SettingsViewModel.acceptConsent(feature: Feature?, grants: Grants) =
    AboutScreenActionLambda(this, feature, grants, {}, 1).invoke()
