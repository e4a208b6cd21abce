/*
 * Applies feature toggles, notification shutoff and history clearing off the UI thread. setFeature
 * checks a switch against the current prefs and, if it applies, runs the same switch again inside
 * updatePrefs. It then reloads prefs on the app scope to start, stop or refresh the widget
 * service. clearHistory consumes the service's pending-clear flag on the IO dispatcher, empties
 * the history file caches, deletes history files, and always refreshes the widgets.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.Consent
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.data.SwitchResult
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Preference, widget and service updates that run outside the UI. */
object Background {
    /**
     * Volatile, so a write from one thread is seen by reads on others.
     */
    @Volatile
    var notificationAskAt: Long = 0L

    /** Turns off both notification kinds and records the `blocked` tag. */
    fun offForBlocked(p: MonitorPrefs) = p.copy(
        statusOn = false,
        readoutOn = false,
        dismissedNotice = "blocked",
    )

    /** Flips a feature toggle. When the switch applies, the prefs are updated and the widget service is
     *  started, stopped or the widgets refreshed to match the new prefs. */
    fun setFeature(application: Application, f: Feature, on: Boolean): SwitchResult {
        val app = SrmApp.of(application)
        // Defaults are used when no prefs are loaded yet; the result is returned to the caller
        // even when it is not Applied.
        val res = Consent.switch(app.prefs.value ?: MonitorPrefs(), f, on)
        if (res is SwitchResult.Applied) {
            // The switch is re-run on the prefs current at update time; if it no longer applies
            // there, those prefs are kept unchanged.
            app.updatePrefs { p -> (Consent.switch(p, f, on) as? SwitchResult.Applied)?.prefs ?: p }
            // Runs on the app's own scope.
            val syncApp = SrmApp.of(application)
            syncApp.scope.launch {
                // Prefs are read again here instead of reusing res, so the service decision
                // follows what was stored.
                val p = syncApp.loadedPrefs()
                // Starts only when wanted and not running; stops only when unwanted and running;
                // otherwise just redraws.
                if (p.serviceWanted && WidgetService.instance == null) WidgetDraw.start(application)
                else if (!p.serviceWanted && WidgetService.instance != null)
                    application.stopService(Intent(application, WidgetService::class.java))
                else Widgets.refresh(application)
            }
        }
        return res
    }

    /** Deletes the stored history files once if a clear is pending, then refreshes the widgets. */
    suspend fun clearHistory(application: Application) {
        withContext(Dispatchers.IO) {
            // getAndSet clears the flag atomically, so concurrent callers delete at most once per
            // request.
            if (WidgetService.pendingClear.getAndSet(false)) {
                val d = Widgets.historyDir(application)
                Widgets.savedHashes.clear()
                Widgets.unreadableFiles.clear()
                d.listFiles()?.forEach {
                    // A null listing deletes nothing; runCatching keeps one failed delete from
                    // stopping the rest.
                    if (it.name.endsWith(".bin") || it.name.endsWith(".tmp")) runCatching { it.delete() }
                }
            }
        }
        // Runs back on the caller's context, whether or not a clear was pending.
        Widgets.refresh(application)
    }

    /** Creates the two silent channels, "status_value" and "widgets", if they do not exist yet. */
    fun ensure(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        listOf(
            "status_value" to "Status-bar value",
            "widgets" to "Live readout",
        ).forEach { (id, name) ->
            if (nm.getNotificationChannel(id) != null) return@forEach
            // Low importance: no sound or peek, but the icon still shows in the status bar.
            val ch = NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            ch.enableVibration(false)
            ch.setSound(null, null)
            nm.createNotificationChannel(ch)
        }
    }

    /** Whether notifications of [channelId] can show: app blocked, channel missing or hidden, or OK. */
    fun state(context: Context, channelId: String): ChannelState {
        val nm = NotificationManagerCompat.from(context)
        if (!nm.areNotificationsEnabled()) return ChannelState.APP_BLOCKED
        val ch = nm.getNotificationChannel(channelId) ?: return ChannelState.MISSING
        // IMPORTANCE_NONE and IMPORTANCE_MIN keep the notification out of the status bar.
        return if (ch.importance < NotificationManager.IMPORTANCE_LOW) ChannelState.HIDDEN else ChannelState.OK
    }

    /** True when battery optimisation does not apply to the app. */
    fun unrestricted(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

    /** Records the background consent and turns [feature] on (consent only when null). */
    fun enable(application: Application, feature: Feature?) {
        val app = SrmApp.of(application)
        app.updatePrefs(PrefsWithConsent(feature, app, System.currentTimeMillis()))
    }

    /** Starts, stops or redraws for the current prefs, on the app scope. */
    fun sync(application: Application) {
        val app = SrmApp.of(application)
        app.scope.launch(block = Sync(app, application, null))
    }

    /** The body of [sync], run on the app scope: [SrmApp.sync]. */
    class Sync(private val srm: SrmApp, @Suppress("UNUSED_PARAMETER") app: Application, completion: Continuation<*>?) :
        suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) = srm.sync()
    }

    /** Runs [clearHistory] when no service holds the history. */
    class ClearHistory(private val app: Application, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) = clearHistory(app)
    }
}
