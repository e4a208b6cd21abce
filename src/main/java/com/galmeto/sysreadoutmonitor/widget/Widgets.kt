/*
 * Lists the placed widgets of the three kinds, builds graph series from the history rings, reads
 * each widget's launcher size and builds its tap intent. Redraws go through refresh, which uses a
 * mutex, a pending flag and refreshedAt to run at most one redraw per second and let waiting
 * callers share it. refreshNow then hands drawing to a running WidgetService, or starts that
 * service if it is wanted; otherwise it shows a paused or off message on every placed widget.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.SystemClock
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.Consent
import com.galmeto.sysreadoutmonitor.MainActivity
import com.galmeto.sysreadoutmonitor.page.Page
import java.io.File
import kotlin.math.ceil
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single entry point for the widgets: widget updates funnel through [refresh],
 * which limits redraws to one per second and renders every placed widget.
 */
object Widgets {

    // Widget kind -> provider class.
    val providers = mapOf(
        WidgetKind.DIGITS to DigitsWidget::class.java,
        WidgetKind.GAUGE to GaugeWidget::class.java,
        WidgetKind.GRAPH to GraphWidget::class.java,
    )

    // Coalesces concurrent refreshes; redraws run at least MIN apart.
    private val refreshLock = Mutex()

    // Minimum time between two widget redraws.
    private val MIN = 1_000L
    /**
     * elapsedRealtime at the start of the last redraw; 0 means no redraw yet, so the first refresh
     * does not wait.
     */
    private var refreshedAt = 0L
    // Set by every caller, cleared when a redraw starts.
    @Volatile private var pending = false

    /**
     * Stored prefs are reused only when their kind matches the provider that owns the id;
     * otherwise the widget gets a fresh WidgetPrefs(kind).
     */
    fun placed(context: Context, stored: Map<Int, WidgetPrefs>): List<Placed> {
        val awm = AppWidgetManager.getInstance(context) ?: return emptyList()
        return providers.flatMap { (kind, cls) ->
            runCatching {
                // If one provider's lookup throws, only that kind is skipped.
                awm.getAppWidgetIds(ComponentName(context, cls)).toList()
            }.getOrDefault(emptyList()).map { it to kind }
        }.map { (appWidgetId, kind) ->
            val saved = stored[appWidgetId]
            Placed(appWidgetId, if (saved == null || saved.kind != kind) WidgetPrefs(kind) else saved)
        }
    }

    /**
     * Values of [m] for a graph. Up to 15 minutes come from the recent ring in
     * 5 s buckets, longer spans from the per-minute ring.
     */
    fun series(history: MetricHistory, m: Metric, minutes: Int, points: Int, now: Long, recentNow: Long): Series {
        // The recent path uses 180 buckets of 5 s, which cover the 15 minutes ending at recentNow.
        if (minutes <= 15) {
            val ring = history.recent[m] ?: RecentRing()
            val sums = DoubleArray(180)
            val counts = IntArray(180)
            val from = recentNow - 180 * 5000L
            for (k in 0 until ring.size) {
                // The ring holds up to 512 entries from start onward, and indices wrap, so walking
                // size entries reads them oldest first.
                val idx = (ring.start + k) % 512
                val t = ring.times[idx]
                if (t > from && t <= recentNow) {
                    // The window is (from, recentNow]: t = recentNow gives (900000 - 1) / 5000 =
                    // 179, and t = from + 1 gives bucket 0.
                    val bucket = ((t - from - 1L) / 5000L).toInt().coerceIn(0, 179)
                    sums[bucket] += ring.values[idx].toDouble()
                    counts[bucket]++
                }
            }
            // Each bucket holds the average of its samples, or NaN when it has none.
            val values = FloatArray(180) { if (counts[it] == 0) Float.NaN else (sums[it] / counts[it]).toFloat() }
            // Second value example: points = 60 gives ceil(15 * 60 / 180) = 5; points of 0 or at
            // least 180 keep 15.
            return Series(
                downsample(values, points),
                if (points > 0 && 180 > points) maxOf(1, ceil(15.0 * points / 180).toInt()) else 15,
            )
        }
        val ring = history.ring(m)
        // Slot k is minute nowMinute - (minutes - 1 - k), so the last slot is the current minute.
        val nowMinute = Math.floorDiv(now, 60000L)
        val values = FloatArray(minutes) { k ->
            val minute = nowMinute - (minutes - 1 - k)
            val last = ring.last
            // The per-minute ring has 1440 slots keyed by floorMod of the minute. A minute is read
            // only if it is not after last and lies less than 1440 minutes before it; older slots
            // have been overwritten.
            if (last >= 0L && minute <= last && last - minute < 1440L && minute >= 0L) {
                ring.values[Math.floorMod(minute, 1440L).toInt()]
            } else {
                Float.NaN
            }
        }
        // Example: minutes = 60 and points = 30 give ceil(2 * 30 / 60) = 1.
        return Series(
            downsample(values, points),
            if (points > 0 && minutes > points) maxOf(1, ceil(2.0 * points / minutes).toInt()) else 2,
        )
    }

    /** Real current widget size in dp, from launcher options (falls back to UNKNOWN). */
    fun sizeDp(context: Context, appWidgetId: Int): SizeDp {
        val opts = runCatching {
            AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        }.getOrNull() ?: return SizeDp.UNKNOWN
        val landscape = context.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        val minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val maxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        // Landscape uses the wide, short bounds; portrait the narrow, tall ones.
        val w = if (landscape) maxW else minW
        val h = if (landscape) minH else maxH
        return SizeDp(w, h)
    }

    /** The widget history directory under files/. */
    fun historyDir(context: Context): File = File(context.filesDir, "history")

    /** Tapping a widget opens the app to that page. */
    fun open(context: Context, appWidgetId: Int, page: Page): PendingIntent {
        // A data URI per widget and page keeps the intents distinct. With FLAG_UPDATE_CURRENT, an
        // existing matching PendingIntent gets the new extras.
        val intent = Intent(context, MainActivity::class.java)
            .setData(Uri.parse("srm-widget://open/$appWidgetId/${page.tab}"))
            .putExtra(MainActivity.PAGE, page.tab)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context, appWidgetId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Redraws every placed widget, at most once per second; calls that arrive
     * while a redraw waits are served by that redraw.
     */
    suspend fun refresh(context: Context) {
        // pending is set before taking the lock. A redraw that starts later clears it and serves
        // this call, which then returns at the check below.
        pending = true
        refreshLock.withLock {
            if (!pending) return  // someone drew while we waited
            // Example: a redraw 300 ms ago gives wait = 700, so this call sleeps 700 ms first.
            val wait = MIN - (SystemClock.elapsedRealtime() - refreshedAt)
            if (refreshedAt > 0L && wait > 0L) delay(wait)
            pending = false
            // The timestamp is taken after the delay, so the next redraw is spaced from when this
            // one starts.
            refreshedAt = SystemClock.elapsedRealtime()
            refreshNow(context)
        }
    }

    suspend fun refreshNow(context: Context) {
        val app = SrmApp.of(context)
        // A running service redraws the widgets itself.
        val service = WidgetService.instance
        if (service != null) {
            service.refresh()
            return
        }
        // When the service is wanted and starts, it takes over drawing.
        val prefs = app.loadedPrefs()
        // If the service is wanted and start returns true, nothing is drawn here.
        if (prefs.serviceWanted && WidgetDraw.start(context)) return

        val r = WidgetRenderer(context)
        placed(context, app.loadedWidgets()).forEach {
            // Without the service, widgets show only a message: PAUSED when widgetsOn is set,
            // otherwise OFF.
            r.message(it, if (!prefs.widgetsOn) Message.OFF else if (!(prefs.backgroundAccepted && prefs.consentVersion >= Consent.VERSION)) Message.BACKGROUND_PERMISSION else Message.PAUSED)
        }
    }

    /**
     * Last bytes hash written per history file name, so an unchanged ring is not rewritten; emptied
     * with the files, so the next save writes again.
     */
    val savedHashes = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /** History file names whose load failed; they are not read again until saved or cleared. */
    val unreadableFiles: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** One row of the expanded readout notification: a metric's label and its formatted value. */
    data class BigLine(val label: String, val value: String)

    /**
     * Shrinks [values] to [points] buckets, each the mean of its non-NaN samples (NaN when it has
     * none); returned unchanged when it already fits or [points] is not positive.
     */
    private fun downsample(values: FloatArray, points: Int): FloatArray {
        val n = values.size
        if (points <= 0 || n <= points) return values
        return FloatArray(points) { i ->
            var sum = 0.0
            var count = 0
            for (k in i * n / points until (i + 1) * n / points) {
                if (!values[k].isNaN()) { sum += values[k]; count++ }
            }
            if (count == 0) Float.NaN else (sum / count).toFloat()
        }
    }
}
