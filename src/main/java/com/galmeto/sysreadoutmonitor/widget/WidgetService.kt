/*
 * The one background service behind the widgets, the status-bar value and the permanent readout.
 * It runs in the foreground with a silent notification on the "widgets" channel: the readout when
 * that is on, otherwise a plain line naming what runs. Every widget interval while the screen is
 * on (once a minute while it is off) a tick reads the metrics anything needs, records them in the
 * history (saving the minute rings when the minute turns), draws every placed widget through
 * WidgetRenderer (in full when its layout signature changed, slim when only its content did),
 * and posts or removes the status-bar value on the "status_value" channel. Ticks run one at a time
 * on one thread; a prefs change or the screen turning on wakes the loop early, and the service
 * stops itself once no feature wants it.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.data.ReadoutLock
import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.monitor.ShizukuBridge
import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.ui.settings.Route
import com.galmeto.sysreadoutmonitor.ui.settings.AccessReader
import com.galmeto.sysreadoutmonitor.ui.settings.metricLabel
import com.sysreadoutmonitor.app.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Samples, records and draws for every background feature while one of them is on. */
class WidgetService : Service() {

    companion object {
        /** The running service, set in onCreate and cleared in onDestroy. */
        @Volatile
        var instance: WidgetService? = null

        private val _running = MutableStateFlow(false)

        /** Whether the service runs, for the settings screens. */
        val running: StateFlow<Boolean> = _running.asStateFlow()

        /** Set by Clear history; whoever clears takes it with getAndSet(false). */
        val pendingClear = AtomicBoolean(false)

        /** The wake lock of the current tick; read and cleared under synchronized(WidgetService.Companion). */
        var tickLock: PowerManager.WakeLock? = null

        private const val SERVICE_ID = 1
        private const val STATUS_ID = 2
        private const val DISMISSED = "com.galmeto.sysreadoutmonitor.widget.NOTIF_DISMISSED"
        private const val SWITCH_OFF = "com.galmeto.sysreadoutmonitor.widget.NOTIF_SWITCH_OFF"
    }

    // Ticks, redraws and clears all run here, one at a time.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val serial = Dispatchers.IO.limitedParallelism(1)
    val scope = CoroutineScope(SupervisorJob() + serial)

    /** Recent and per-minute history; built on first use, after onCreate. */
    val history: MetricHistory by lazy { MetricHistory(Widgets.historyDir(this)) }

    private val readerLazy = lazy { MetricReader(this) }
    private val reader by readerLazy
    private val renderer by lazy { WidgetRenderer(this) }
    private val power by lazy { getSystemService(PowerManager::class.java) }
    private val notifications by lazy { NotificationManagerCompat.from(this) }

    // One tick at a time, whether from the loop or from refresh.
    private val tickMutex = Mutex()
    // Prefs changes and screen-on wake the loop before its wait ends.
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var values: Map<Metric, Double?> = emptyMap()
    private var savedMinute = -1L
    private var bridge: ShizukuBridge? = null
    // What the two notifications last showed, so unchanged ones are not posted again.
    private var shownService: String? = null
    private var shownStatus: String? = null

    private val screen = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            wake.trySend(Unit)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        _running.value = true
        Background.ensure(this)
        goForeground(appContext.prefs.value ?: MonitorPrefs())
        ContextCompat.registerReceiver(
            this, screen,
            IntentFilter().apply { addAction(Intent.ACTION_SCREEN_ON); addAction(Intent.ACTION_SCREEN_OFF) },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        scope.launch { appContext.prefs.drop(1).collect { wake.trySend(Unit) } }
        scope.launch { loop() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService must be answered with startForeground.
        goForeground(appContext.prefs.value ?: MonitorPrefs())
        wake.trySend(Unit)
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        _running.value = false
        runCatching { unregisterReceiver(screen) }
        // A clear that was asked for and has not run yet: nothing is written back, and the
        // cancelled request runs it on the app scope.
        val clearing = pendingClear.get()
        scope.cancel()
        if (!clearing) runCatching { history.save() }
        WidgetDraw.releaseTickLock()
        if (bridge != null) {
            bridge = null
            appContext.releaseShizuku()
        }
        if (readerLazy.isInitialized()) reader.steps.update(false)
        notifications.cancel(STATUS_ID)
        // Nothing else repaints the widgets after a stop: switch them to their messages.
        val app = appContext
        app.scope.launch { Widgets.refresh(app) }
        super.onDestroy()
    }

    /** Samples and redraws now, sending every widget in full. Never calls Widgets.refresh. */
    suspend fun refresh() = withContext(serial) {
        tickMutex.withLock {
            renderer.layouts.clear()
            renderer.contents.clear()
            val p = appContext.loadedPrefs()
            if (p.serviceWanted) tick(p)
        }
    }

    private suspend fun loop() {
        while (true) {
            val p = appContext.loadedPrefs()
            if (!p.serviceWanted) {
                stopSelf()
                return
            }
            val interactive = power?.isInteractive != false
            holdTickLock(p, interactive)
            try {
                tickMutex.withLock { tick(p) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("SRM", "widget tick failed", e)
            } finally {
                // With the screen off and the wake-lock option, the lock also spans the wait, so
                // the next minute's sample is taken.
                if (interactive || !p.widgetWakeLock) WidgetDraw.releaseTickLock()
            }
            val wait = if (interactive) p.widgetIntervalSec.coerceAtLeast(1) * 1000L
            else 60_000L - System.currentTimeMillis() % 60_000L
            withTimeoutOrNull(wait) { wake.receive() }
        }
    }

    private fun holdTickLock(p: MonitorPrefs, interactive: Boolean) {
        if (!p.widgetWakeLock) return
        val pm = power ?: return
        synchronized(WidgetService.Companion) {
            val lock = tickLock ?: pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "srm:tick")
                .also { it.setReferenceCounted(false); tickLock = it }
            lock.acquire(if (interactive) 30_000L else 90_000L)
        }
    }

    /** One sample: read what is needed, record it, draw the widgets, update both notifications. */
    private suspend fun tick(p: MonitorPrefs) {
        val app = appContext
        val placed = Widgets.placed(this, app.loadedWidgets())
        val needed = LinkedHashSet<Metric>()
        if (p.widgetsOn) placed.forEach { needed += WidgetDraw.of(it.prefs.metrics) }
        if (p.statusOn) needed += statusMetric(p)
        if (p.readoutOn) needed += readoutMetrics(p)

        // The shared Shizuku client is held only while a metric needs it.
        val wantsShizuku = needed.any { it.access == Access.SHIZUKU }
        if (wantsShizuku && bridge == null) bridge = app.acquireShizuku()
        else if (!wantsShizuku && bridge != null) {
            bridge = null
            app.releaseShizuku()
        }
        reader.shizuku = bridge
        reader.steps.update(Metric.STEPS in needed)
        values = reader.read(needed)

        val now = System.currentTimeMillis()
        history.record(now, SystemClock.elapsedRealtime(), values)
        // The minute rings are written once the minute has turned.
        val minute = Math.floorDiv(now, 60_000L)
        if (minute != savedMinute) {
            if (savedMinute >= 0) history.save()
            savedMinute = minute
        }

        draw(p, placed)
        // With the app's notifications blocked, the status value and the readout switch off and
        // Settings tells why once.
        if ((p.statusOn || p.readoutOn) && !notifications.areNotificationsEnabled()) app.updatePrefs(Background::offForBlocked)
        postReadout(p)
        postStatus(p)
    }

    private fun draw(p: MonitorPrefs, placed: List<Placed>) {
        val data = MetricData(values, this, System.currentTimeMillis(), SystemClock.elapsedRealtime())
        for (w in placed) {
            if (!p.widgetsOn) {
                renderer.message(w, Message.OFF)
                continue
            }
            try {
                val plan = renderer.frame(w, data, Widgets.sizeDp(this, w.id), true) ?: continue
                // The maps are set before send, so a failed send really forgets them.
                if (renderer.layouts[w.id] != plan.layout) {
                    renderer.layouts[w.id] = plan.layout
                    renderer.contents[w.id] = plan.content
                    renderer.send(w.id, plan.build(false), false)
                } else if (renderer.contents[w.id] != plan.content) {
                    renderer.contents[w.id] = plan.content
                    renderer.send(w.id, plan.build(plan.partial), plan.partial)
                }
            } catch (e: RuntimeException) {
                Log.w("SRM", "widget ${w.id} not drawn", e)
            }
        }
    }

    private fun statusMetric(p: MonitorPrefs): Metric = Metric.byId[p.statusMetric] ?: Metric.MEM

    // The readout shows at most six values.
    private fun readoutMetrics(p: MonitorPrefs): List<Metric> = WidgetDraw.of(p.notifyMetrics).take(6)

    private fun goForeground(p: MonitorPrefs) {
        val n = serviceNotification(p)
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        try {
            ServiceCompat.startForeground(this, SERVICE_ID, n, type)
        } catch (e: RuntimeException) {
            Log.w("SRM", "can't go foreground", e)
        }
    }

    /** Posts the foreground notification again when its content changed. */
    private fun postReadout(p: MonitorPrefs) {
        val lines = if (p.readoutOn) readout(p) else null
        val key = "${p.readoutOn}|${p.readoutLock}|$lines|${features(p)}"
        if (key == shownService) return
        shownService = key
        post(SERVICE_ID, serviceNotification(p, lines))
    }

    /** The readout rows of [p]'s values: a title of the first three, the rest as text. */
    private fun readout(p: MonitorPrefs): ReadoutLines {
        val metrics = readoutMetrics(p)
        val short = metrics.associateWith { it.format(values[it]) }.readoutShort()
        val first = metrics.take(3).joinToString(" \u00b7 ") { "${it.label} ${short(it)}" }
        val rest = metrics.drop(3).joinToString(" \u00b7 ") { "${it.label} ${short(it)}" }
        return ReadoutLines(
            first.ifEmpty { "No values chosen" },
            rest.ifEmpty { null },
            metrics.map { Widgets.BigLine(metricLabel(it), it.format(values[it])) },
        )
    }

    private fun features(p: MonitorPrefs): String = listOfNotNull(
        "live widgets".takeIf { p.widgetsOn },
        "status-bar value".takeIf { p.statusOn },
        "readout".takeIf { p.readoutOn },
    ).joinToString(", ")

    private fun serviceNotification(p: MonitorPrefs, lines: ReadoutLines? = if (p.readoutOn) readout(p) else null): Notification {
        // The readout is the Blocked kind, the plain running notice the Clean kind.
        val kind = if (lines != null) NotifKind.Blocked else NotifKind.Clean
        val b = NotificationCompat.Builder(this, "widgets")
            .setSmallIcon(R.drawable.ic_stat_readout)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setDeleteIntent(action(kind, DISMISSED))
            .addAction(0, "Switch off", action(kind, SWITCH_OFF))
        if (lines != null) {
            val page = WidgetDraw.of(p.notifyMetrics).firstOrNull()?.page ?: Page.SYS
            b.setContentTitle(lines.title)
                .setContentText(lines.text)
                .setContentIntent(Widgets.open(this, -1, page))
                .setVisibility(visibility(p.readoutLock))
                .setStyle(NotificationCompat.InboxStyle().also { s ->
                    lines.bigLines.forEach { s.addLine("${it.label}: ${it.value}") }
                })
        } else {
            b.setContentTitle("SR Monitor is running")
                .setContentText(features(p).ifEmpty { "starting" }.replaceFirstChar { it.uppercase() })
                .setContentIntent(AccessReader.pendingIntent(this, -2, Route.BACKGROUND, null))
        }
        return b.build()
    }

    /** Posts, updates or removes the status-bar value. */
    private fun postStatus(p: MonitorPrefs) {
        if (!p.statusOn) {
            if (shownStatus != null) notifications.cancel(STATUS_ID)
            shownStatus = null
            return
        }
        val m = statusMetric(p)
        val v = values[m]
        val text = StatusIcon.iconText(m, v) ?: "--"
        val inverted = StatusIcon.inverted(m, v, p.statusInvertCritical)
        val title = "${metricLabel(m)}: ${m.format(v)}"
        val key = "$text|$inverted|$title|${p.statusLock}"
        if (key == shownStatus) return
        shownStatus = key
        val size = (24 * resources.displayMetrics.density).roundToInt().coerceAtLeast(16)
        val n = NotificationCompat.Builder(this, "status_value")
            .setSmallIcon(IconCompat.createWithBitmap(StatusIconRenderer(size).draw(text, inverted)))
            .setContentTitle(title)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(visibility(p.statusLock))
            .setContentIntent(Widgets.open(this, -3, m.page))
            .setDeleteIntent(action(NotifKind.Permission, DISMISSED))
            .addAction(0, "Switch off", action(NotifKind.Permission, SWITCH_OFF))
            .build()
        post(STATUS_ID, n)
    }

    private fun post(id: Int, n: Notification) {
        try {
            notifications.notify(id, n)
        } catch (e: SecurityException) {
            // No notification permission: the service keeps running without it.
            Log.w("SRM", "notification $id not posted", e)
        }
    }

    private fun visibility(lock: ReadoutLock): Int = when (lock) {
        ReadoutLock.HIDE -> NotificationCompat.VISIBILITY_SECRET
        ReadoutLock.SYSTEM -> NotificationCompat.VISIBILITY_PRIVATE
        ReadoutLock.SHOW -> NotificationCompat.VISIBILITY_PUBLIC
    }

    /** A broadcast to NotifActions for [kind]; each kind and action has its own request code. */
    private fun action(kind: NotifKind, action: String): PendingIntent = PendingIntent.getBroadcast(
        this,
        kind.ordinal * 2 + if (action == SWITCH_OFF) 1 else 0,
        Intent(this, NotifActions::class.java).setAction(action).putExtra("kind", kind.tag),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Clears the history the running service holds, then the files, then redraws. */
    class ClearHistory(private val service: WidgetService, completion: Continuation<*>?) :
        suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            // Memory first, or the next save would write the old rings back.
            if (pendingClear.get()) service.history.clear()
            Background.clearHistory(service.application)
        }
    }
}
