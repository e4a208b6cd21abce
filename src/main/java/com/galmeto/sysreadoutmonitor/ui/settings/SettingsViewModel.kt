/*
 * Backs the Settings screen, sharing the app-wide prefs and widget state owned by SrmApp, and
 * holds a Shizuku session only between holdShizuku(true) and holdShizuku(false) or clearing.
 * Screen-facing state is kept in flows: shizukuState follows whichever bridge is held, resumes
 * signals that access must be re-read, and notice carries a message with its follow-up action.
 * Enabling a feature that needs notifications is a two-step exchange: the caller sets
 * waitingForNotifications before asking, and notificationsAnswered settles it.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.app.AppOpsManager
import android.app.Application
import android.os.Build

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.monitor.DnsLog
import com.galmeto.sysreadoutmonitor.monitor.ShizukuBridge
import com.galmeto.sysreadoutmonitor.monitor.ShizukuSetup
import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.widget.Background
import com.galmeto.sysreadoutmonitor.widget.WidgetService

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Throws ClassCastException if the application class is not SrmApp.
     */
    private val srm = app as SrmApp
    val prefs = srm.prefs
    val widgets = srm.widgets

    /// The Shizuku session, held only while the Settings screen is up.
    /// Used to grant usage access and notification access.
    val bridge = MutableStateFlow<ShizukuBridge?>(null)
    @OptIn(ExperimentalCoroutinesApi::class)
    val shizukuState = bridge
        .flatMapLatest { b -> b?.state?.map { it } ?: flowOf(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Bumped whenever the screen must re-read what the app can access
     *  now: on resume, after a permission answer or a Shizuku grant. */
    internal val _resumes = MutableStateFlow(0)
    /**
     * Only changes matter, not the number: a StateFlow skips equal values, so each bump adds one
     * to guarantee a new emission.
     */
    val resumes = _resumes

    val version: String = "0.2.0"

    val serviceRunning = WidgetService.running

    /** A notice for the screen, with an action that finishes what a tap
     *  couldn't do from here. */
    internal val _notice = MutableStateFlow<Notice?>(null)
    val notice = _notice
    val dnsRunning = DnsLog.running

    /** What the asking is for, in flight — the built-in widgets are the one
     *  feature that runs without it. */
    var waitingForNotifications: Feature? = null

    /**
     * Idempotent both ways: a second acquire or release is skipped, so each acquireShizuku is
     * paired with exactly one releaseShizuku.
     */
    fun holdShizuku(on: Boolean) {
        if (on) {
            if (bridge.value == null) {
                bridge.value = srm.acquireShizuku()
            }
        } else if (bridge.value != null) {
            // Cleared before release so collectors switch to null before the session goes away.
            bridge.value = null
            srm.releaseShizuku()
        }
    }
    /**
     * Releases the session when the ViewModel goes away, even if the screen never called
     * holdShizuku(false).
     */
    override fun onCleared() = holdShizuku(false)

    /**
     * Every settings edit goes through SrmApp.updatePrefs. For example, setTextSp(13.3f) rounds
     * 26.6 to 27 and stores 13.5, while 25f is clamped to 20.
     */
    fun update(transform: (MonitorPrefs) -> MonitorPrefs) = srm.updatePrefs(transform)

    /** Sets the font scale, rounded to halves and kept within 8..20. */
    fun setTextSp(scale: Float) =
        update { it.copy(textSp = (Math.round(scale * 2) / 2f).coerceIn(8f, 20f)) }

    /** Reorders a page tab. */
    fun movePage(page: Page, toIndex: Int) =
        update { it.movePage(page, toIndex) }

    /**
     * Whether enabling [f] needs the notification answer first: on
     * API 33+ without permission, for every feature but the widgets.
     */
    fun needsNotificationPermission(f: Feature): Boolean = f != Feature.WIDGETS &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !NotificationManagerCompat.from(getApplication()).areNotificationsEnabled()

    /** Enables [feature] and syncs the background work. */
    fun accept(feature: Feature?) {
        val app = getApplication<Application>()
        // The feature is enabled before sync runs, so the sync covers the state that includes it.
        Background.enable(app, feature)
        Background.sync(app)
    }

    /**
     * Called when the permission dialog answers [granted]. On refusal the
     * pending feature is turned off again and a notice offers the
     * notification settings.
     */
    fun notificationsAnswered(granted: Boolean) {
        // Taking and clearing the pending feature first means a repeated answer finds null and
        // turns nothing off.
        val feature = waitingForNotifications
        waitingForNotifications = null
        // Let the next ask go through right away.
        Background.notificationAskAt = 0L
        // Bumped whatever the answer, so the screen re-reads the permission state either way.
        _resumes.update { it + 1 }
        // A null feature means nothing was pending, so only the refresh happens.
        if (!granted && feature != null && feature != Feature.WIDGETS) {
            // No half state: a refused permission takes the feature back off.
            Background.setFeature(getApplication(), feature, false)
            // Replaces any earlier notice rather than queueing it.
            _notice.value = Notice(
                "Notifications are blocked.", NoticeAction.NOTIFICATION_SETTINGS)
        }
    }

    /**
     * Settings came back to the foreground: refreshes the bridge and asks
     * the screen to re-read what the app can access now.
     */
    fun resumed() {
        // Does nothing when no session is held.
        bridge.value?.refresh()
        _resumes.update { it + 1 }
    }

    /** Grants usage access and notification access over [bridge] where
     *  they are missing, then asks the screen to re-read. */
    fun shizukuAction(bridge: ShizukuBridge) {
        // Runs in viewModelScope, so it is cancelled if the ViewModel is cleared mid-grant.
        viewModelScope.launch {
            val app = getApplication<Application>()
            // uid / 100000 is the Android user id.
            val user = android.os.Process.myUid() / 100000
            val appOps = app.getSystemService(AppOpsManager::class.java)!!
            // From API 29 on, the unsafeCheckOpNoThrow variant is used in place of the deprecated
            // checkOpNoThrow.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), app.packageName)
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), app.packageName)
            }
            // Anything but MODE_ALLOWED, MODE_DEFAULT included, triggers the grant.
            if (mode != AppOpsManager.MODE_ALLOWED)
                ShizukuSetup.usage(bridge, app.packageName, user)
            // Listener access counts as granted only when this package appears among the enabled
            // listener packages.
            if (!NotificationManagerCompat.getEnabledListenerPackages(app)
                    .contains(app.packageName))
                ShizukuSetup.notifications(bridge, app.packageName, user)
            // Bumped once after both steps, so the screen reads the combined result.
            _resumes.update { it + 1 }
        }
    }
}
