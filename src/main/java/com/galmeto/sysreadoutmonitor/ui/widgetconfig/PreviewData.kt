/*
 * Keeps a live preview of one widget by sampling its metrics and rendering frames from them.
 * attach() runs, while the activity is at least STARTED, a coroutine on [serial] that holds two
 * paths. A child redraws on every non-null input. The main path waits for the first input, then
 * calls sample() right away and about once a second after that. sample() creates the reader and
 * history on first use, reads and records the selected metrics, and then calls draw(). draw()
 * renders with [renderer] and publishes the result on [frame].
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.galmeto.sysreadoutmonitor.monitor.ShizukuBridge
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.MetricData
import com.galmeto.sysreadoutmonitor.widget.MetricHistory
import com.galmeto.sysreadoutmonitor.widget.MetricReader
import com.galmeto.sysreadoutmonitor.widget.WidgetConfigActivity
import com.galmeto.sysreadoutmonitor.widget.WidgetRenderer
import com.galmeto.sysreadoutmonitor.widget.Widgets
import com.galmeto.sysreadoutmonitor.widget.WidgetDraw
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The preview's reactive state + sampler. Holds its own reader/history and
 * samples the previewed widget about once a second while attached.
 *
 * [values]/[samples] are touched only on [serial] (the sampling loop is the
 * sole writer); the rest is concurrent-safe (`MutableStateFlow`, `val`s).
 */
internal class PreviewData(activity: WidgetConfigActivity) {
    // Parallelism 1 keeps the reader + history single-writer.
    @OptIn(ExperimentalCoroutinesApi::class)
    val serial = Dispatchers.IO.limitedParallelism(1)
    private val app = activity.applicationContext
    val renderer = WidgetRenderer(activity)
    private var reader: MetricReader? = null
    private var history: MetricHistory? = null

    val input = MutableStateFlow<PreviewInput?>(null)

    private val _frame = MutableStateFlow<PreviewFrame?>(null)
    val frame: StateFlow<PreviewFrame?> = _frame

    // Only touched on [serial].
    private var values: Map<Metric, Double?> = emptyMap()
    private var samples = 0

    // Handed to the reader before each sample.
    @Volatile var shizuku: ShizukuBridge? = null

    fun attach(owner: WidgetConfigActivity) {
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                withContext(serial) {
                    // Redraws with the last sampled values as soon as the input changes, without
                    // waiting for the next sample. StateFlow skips values equal to the current
                    // one, so only a real change in widget or size triggers this.
                    launch { input.filterNotNull().collect { draw(it) } }
                    try {
                        // Sleep until there's something to render; then sample
                        // right away, then at ~1 Hz.
                        input.filterNotNull().first()
                        var mark = SystemClock.elapsedRealtime()
                        input.value?.let { sample(it) }
                        while (true) {
                            // Subtracts the time spent sampling from one second, with a floor of
                            // 200 ms. A 300 ms read waits 700 ms, and a 900 ms read waits 200 ms,
                            // not 100.
                            delay((1_000 - (SystemClock.elapsedRealtime() - mark)).coerceAtLeast(200))
                            mark = SystemClock.elapsedRealtime()
                            input.value?.let { sample(it) }
                        }
                    } finally {
                        // Runs when repeatOnLifecycle cancels the block on leaving STARTED. It
                        // switches off step tracking and clears ticks on the reader. The reader is
                        // null if no sample has run yet.
                        reader?.let { r ->
                            r.steps.update(false)
                            r.ticks = null
                        }
                    }
                }
            }
        }
    }

    private suspend fun sample(slot: PreviewInput) {
        // Created on the first sample and kept across restarts of the loop, so history and reader
        // state survive stop and start.
        val r = reader ?: MetricReader(app).also { reader = it }
        val h = history ?: MetricHistory(Widgets.historyDir(app)).also { history = it }
        val metrics = WidgetDraw.of(slot.widget.prefs.metrics).toSet()
        r.shizuku = shizuku
        // Step tracking is on only while the previewed widget shows STEPS, and is re-evaluated on
        // every sample.
        r.steps.update(Metric.STEPS in metrics)
        val values = r.read(metrics)
        h.record(System.currentTimeMillis(), SystemClock.elapsedRealtime(), values)
        this.values = values
        samples++
        draw(input.value ?: slot)
    }

    fun draw(slot: PreviewInput) {
        // draw() can run before any sample, from the collector, so it may also need to create the
        // history. Both callers run on [serial].
        val h = history ?: MetricHistory(Widgets.historyDir(app)).also { history = it }
        val data = MetricData(values, h, System.currentTimeMillis(), SystemClock.elapsedRealtime())
        val widget = slot.widget
        // A build failure is logged and still publishes a frame with null views, so values and the
        // sample count keep updating.
        val views = try {
            renderer.frame(widget, data, slot.size, false)?.build(false)
        } catch (e: Exception) {
            Log.w("SRM", "widget ${widget.id} build failed", e)
            null
        }
        _frame.value = PreviewFrame(views, values, samples)
    }
}
