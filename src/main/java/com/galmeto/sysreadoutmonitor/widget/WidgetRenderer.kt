/*
 * Turns placed widget settings and current readings into RemoteViews for AppWidgetManager, in
 * three styles: a grid of digits, a single arc gauge, or line graphs of recent history. frame
 * computes a layout signature and a content signature up front and defers the actual view building
 * to a lambda held in a FramePlan, so work can be skipped when the signatures match what was last
 * sent. The layouts and contents maps hold those last-sent signatures per widget id. message and
 * send write to them directly, and both clear them on a message or on a failed update, so the next
 * frame is rebuilt in full.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.ui.settings.AccessReader
import com.galmeto.sysreadoutmonitor.ui.settings.Route
import com.galmeto.sysreadoutmonitor.ui.settings.metricLabel
import com.sysreadoutmonitor.app.R
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Builds the home-screen RemoteViews for placed widgets and sends them to the [AppWidgetManager].
 */
internal class WidgetRenderer(private val context: Context) {

    /**
     * One manager, obtained once from the context, handles every update and partial update this
     * renderer sends.
     */
    private val manager = AppWidgetManager.getInstance(context)

    // Layout signature last sent per widget id.
    val layouts = HashMap<Int, String>()

    // Content signature last sent per widget id.
    val contents = HashMap<Int, Any>()

    /**
     * Builds the shared shell of every widget: the layout chosen by kind, the background colour
     * and opacity, and optionally the tap action.
     */
    private fun base(w: Placed, clickable: Boolean): RemoteViews {
        val layout = if (w.prefs.kind == WidgetKind.DIGITS) R.layout.widget_digits else R.layout.widget_image
        val v = RemoteViews(context.packageName, layout)
        val p = w.prefs
        // OR with -16777216 (0xFF000000) forces full alpha, so opacity comes only from
        // setImageAlpha below.
        v.setInt(R.id.bg, "setColorFilter", p.background or -16777216)
        // Converts percent transparency to a 0–255 alpha with rounding to nearest. For example,
        // transparency 30 gives (70*255+50)/100 = 179, and out-of-range settings are clamped
        // first.
        v.setInt(R.id.bg, "setImageAlpha", ((100 - p.transparency.coerceIn(0, 100)) * 255 + 50) / 100)
        // Tapping anywhere on the widget opens the page of its first metric.
        if (clickable) {
            // Falls back to the system page when the widget has no metrics.
            val openPage = WidgetDraw.of(p.metrics).firstOrNull()?.page ?: Page.SYS
            v.setOnClickPendingIntent(R.id.root, Widgets.open(context, w.id, openPage))
        }
        return v
    }

    /**
     * Plans a widget update as a [FramePlan]: the layout signature, the content signature and a deferred
     * builder of the views. Null when an image widget has no metrics to draw.
     */
    fun frame(w: Placed, result: MetricData, dpSize: SizeDp, clickable: Boolean): FramePlan? {
        // Everything captured here is computed eagerly, so the signatures reflect the current
        // readings even if the builder lambda never runs.
        val p = w.prefs
        val metrics = WidgetDraw.of(p.metrics)
        when (p.kind) {
            WidgetKind.DIGITS -> {
                // Values may be null or NaN. The format, colour and drawing code below receive
                // them as is.
                val values = metrics.map(result::value)
                val text = metrics.mapIndexed { i, m -> m.format(values[i]) }
                val colors = metrics.mapIndexed { i, m -> colour(m, values[i], p.byState, p.accent, p.background) }
                // The content signature joins the formatted texts and colours, so a reading change
                // that formats to the same text and colour does not alter it.
                val signature = text.joinToString("|") + colors.joinToString("|")
                // The lambda's argument selects a slim build. When true, only value texts and
                // colours are set on a fresh digits layout, with no background, click, label or
                // visibility changes. When false, the full shell from base is used.
                return FramePlan("digits:$p", signature, true) { digits ->
                    val v = if (digits) RemoteViews(context.packageName, R.layout.widget_digits) else base(w, clickable)
                    if (!digits) {
                        v.setViewVisibility(R.id.msg, View.GONE)
                        v.setViewVisibility(R.id.content, View.VISIBLE)
                        // Two cells per row, so 5 metrics need (5+1)/2 = 3 rows and 1 metric needs
                        // 1 row. At most three row views exist.
                        val rows = (metrics.size + 1) / 2
                        ROWS.forEachIndexed { row, id -> v.setViewVisibility(id, if (row < rows) View.VISIBLE else View.GONE) }
                    }
                    // Only six cells exist, so metrics past the sixth are never shown.
                    CELLS.forEachIndexed { i, cell ->
                        val m = metrics.getOrNull(i)
                        if (!digits) {
                            v.setViewVisibility(cell, if (m != null) View.VISIBLE else View.GONE)
                            if (m != null) {
                                v.setViewVisibility(LABELS[i], if (p.labels) View.VISIBLE else View.GONE)
                                v.setTextViewText(LABELS[i], m.label)
                                // Labels use the text colour at alpha 0xB0, which is about 69%
                                // opacity.
                                v.setTextColor(LABELS[i], (p.text and 0xffffff) or 0xb0000000.toInt())
                            }
                        }
                        if (m != null) {
                            v.setTextViewText(VALUES[i], text[i])
                            v.setTextColor(VALUES[i], colors[i] or 0xff000000.toInt())
                        }
                    }
                    v
                }
            }
            WidgetKind.GAUGE, WidgetKind.GRAPH -> {
                // Image widgets with nothing to draw produce no frame at all.
                if (metrics.isEmpty()) return null
                val density = context.resources.displayMetrics.density
                // A width or height of zero or less means the size is unknown, and 110 dp is
                // assumed.
                val dw = dpSize.width.takeIf { it > 0 } ?: 110
                val dh = dpSize.height.takeIf { it > 0 } ?: 110
                val pw = dw * density
                val ph = dh * density
                // Scale the bitmap down to at most 150 000 pixels.
                val scale = min(1.0, sqrt(150_000 / (pw.toDouble() * ph))).toFloat()
                // Each side is kept at least one pixel so createBitmap gets a valid size.
                val size = PixelSize(scale, max(1, (pw * scale).toInt()), max(1, (ph * scale).toInt()))
                val values = metrics.map(result::value)
                // Only graphs need history series. Gauges get an empty list, which also leaves
                // seriesHash empty.
                val series = if (p.kind == WidgetKind.GRAPH) {
                    metrics.map { m ->
                        val history = when (val source = result.history) {
                            is WidgetService -> source.history
                            else -> source as MetricHistory
                        }
                        // Half the bitmap width is passed along with the window minutes and the
                        // result's two timing values.
                        Widgets.series(
                            history, m, p.windowMin, size.width / 2,
                            result.now, result.recentNow,
                        )
                    }
                } else {
                    emptyList()
                }
                // Hashing each series' float array by content makes any changed sample change the
                // signature.
                val seriesHash = series.joinToString("|") { it.values.contentHashCode().toString() }
                val signature = values.joinToString("|") { it.toString() } + seriesHash
                // The layout key includes the pixel size and density, so resizing the widget or
                // changing the display changes the layout signature, not just the content.
                return FramePlan("${p.kind}:$p:${size.width}x${size.height}@$density", signature, false) {
                    val v = base(w, clickable)
                    v.setViewVisibility(R.id.msg, View.GONE)
                    v.setViewVisibility(R.id.image, View.VISIBLE)
                    // The bitmap stays transparent outside the drawn shapes.
                    val bmp = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
                    val c = Canvas(bmp)
                    val sc = size.scale
                    if (p.kind == WidgetKind.GAUGE) {
                        val m = metrics[0]
                        val value = values[0]
                        // sw is a 10 dp inset scaled by the bitmap scale. It is subtracted from
                        // the radius to keep the round stroke caps inside the bitmap.
                        val sw = 10f * density * sc
                        val side = min(size.width, size.height).toFloat()
                        val stroke = maxOf(3f * density * sc, side * 0.08f)
                        // Example: side 300, density 3 and scale 1 give sw 30 and stroke max(9,
                        // 24) = 24, so radius = 276/2 - 30 = 108.
                        val radius = (side - stroke) / 2f - sw
                        val cx = size.width / 2f
                        // The centre is shifted down by 4% of the side because the 270° arc opens
                        // at the bottom.
                        val cy = size.height / 2f + side * 0.04f
                        val arc = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
                        val pa = Paint(Paint.ANTI_ALIAS_FLAG)
                        pa.style = Paint.Style.STROKE
                        pa.strokeWidth = stroke
                        pa.strokeCap = Paint.Cap.ROUND
                        pa.color = (p.text and 0xffffff) or 0x40000000
                        // The background track starts at 135° and sweeps 270°, leaving a 90° gap
                        // centred at the bottom. It uses the text colour at low alpha 0x40.
                        c.drawArc(arc, 135f, 270f, false, pa)
                        // A null or NaN reading leaves only the empty track and still draws its
                        // formatted text below.
                        if (value != null && !value.isNaN()) {
                            val t = when (m) {
                                // Download and upload speed fill the arc on a log scale.
                                Metric.NET_DOWN, Metric.NET_UP -> if (value <= 1.0) 0.0 else log10(value) / log10(m.max)

                                else -> (value - m.min) / (m.max - m.min)
                            }.coerceIn(0.0, 1.0)
                            val sweep = t.toFloat()
                            pa.color = colour(m, value, p.byState, p.accent, p.background) or 0xff000000.toInt()
                            if (sweep > 0f) c.drawArc(arc, 135f, 270f * sweep, false, pa)
                        }
                        val tp = WidgetDraw.textPaint(radius * 0.55f, p.text, bold = true)
                        tp.textAlign = Paint.Align.CENTER
                        val text = m.format(value)
                        val maxW = radius * 1.5f
                        val tw = tp.measureText(text)
                        // Shrinks the font proportionally so the value text is exactly maxW wide
                        // when it would overflow. The tw > 0 check avoids dividing by zero on
                        // empty text.
                        if (tw > maxW && tw > 0f) tp.textSize = tp.textSize * maxW / tw
                        // Adding 0.35 of the text size to the baseline roughly centres the digits
                        // vertically on the arc centre.
                        c.drawText(text, cx, cy + tp.textSize * 0.35f, tp)
                        if (p.labels) {
                            val lp = WidgetDraw.textPaint(radius * 0.24f, p.text, bold = false)
                            lp.textAlign = Paint.Align.CENTER
                            lp.alpha = 176
                            val maxL = radius * 1.3f
                            val lt = lp.measureText(m.label)
                            if (lt > maxL && lt > 0f) lp.textSize = lp.textSize * maxL / lt
                            c.drawText(m.label, cx, cy + radius * 0.62f, lp)
                        }
                    } else {
                        val pad = 8f * density * sc
                        val top = pad
                        // The header text is 13 dp, or one seventh of the height if smaller, but
                        // never below 6 dp, all scaled by the bitmap scale.
                        val labelSize = maxOf(min(13f * density * sc, size.height / 7f), 6f * density * sc)
                        // The first metric is coloured by its state, the others use the text colour.
                        val inks = metrics.mapIndexed { i, m ->
                            if (i == 0) colour(m, values.getOrNull(0), p.byState, p.accent, p.background) else p.text
                        }
                        val labelY = top + labelSize
                        // x is a running cursor. Each metric's optional label, then its value, is
                        // drawn left to right with a 10 dp gap, and text is not clipped if it runs
                        // past the right edge.
                        var x = pad
                        metrics.forEachIndexed { i, m ->
                            if (p.labels) {
                                val lp = WidgetDraw.textPaint(labelSize, p.text, bold = false)
                                lp.alpha = 176
                                c.drawText("${m.label} ", x, labelY, lp)
                                x += lp.measureText("${m.label} ")
                            }
                            val tp = WidgetDraw.textPaint(labelSize, inks[i], bold = true)
                            val text = m.format(values.getOrNull(i))
                            c.drawText(text, x, labelY, tp)
                            x += tp.measureText(text) + 10f * density * sc
                        }
                        val mp = Paint(Paint.ANTI_ALIAS_FLAG)
                        mp.typeface = Typeface.DEFAULT
                        mp.textSize = labelSize * 0.85f
                        mp.color = p.text or 0xff000000.toInt()
                        mp.textAlign = Paint.Align.RIGHT
                        mp.alpha = 144
                        // Windows under an hour show minutes, otherwise whole hours by integer
                        // division. For example, 30 gives "30m", 90 gives "1h" and 120 gives "2h".
                        val window = if (p.windowMin < 60) "${p.windowMin}m" else "${p.windowMin / 60}h"
                        c.drawText(window, size.width - pad, labelY, mp)
                        // The range row is only drawn on widgets taller than about 70 dp.
                        val bottom = size.height - pad
                        val graphTop = labelY + labelSize * 0.6f + 4f * density * sc
                        // Reuses the same scaled-dp rule as the other measurements, so the
                        // threshold tracks the real widget height.
                        val wide = size.height > 70f * density * sc
                        // Each metric's min–max over the window along the bottom, in the metric's colour.
                        val geom = Paint()
                        if (wide) {
                            x = pad
                            metrics.forEachIndexed { i, m ->
                                val s = series.getOrNull(i)?.values ?: FloatArray(0)
                                val live = values.getOrNull(i)
                                // The range covers both the history samples and the live reading,
                                // ignoring NaN.
                                val held = s.filter { !it.isNaN() }.toMutableList()
                                if (live != null && !live.isNaN()) held += live.toFloat()
                                // A metric with no usable samples is skipped without advancing x,
                                // so the next range takes its place.
                                if (held.isEmpty()) return@forEachIndexed
                                val range = "${m.format(held.min().toDouble())}\u2013${m.format(held.max().toDouble())}"
                                val rp = WidgetDraw.textPaint(labelSize * 0.85f, inks[i], bold = false)
                                rp.alpha = 192
                                c.drawText(range, x, bottom, rp)
                                x += rp.measureText(range) + 10f * density * sc
                            }
                        }
                        // The graph takes the space between the header and the range row.
                        val graphBottom = if (wide) bottom - labelSize - 4f * density * sc else bottom
                        val usableHeight = graphBottom - graphTop
                        // If less than 4 dp of height is left for the plot, the baseline and lines
                        // are not drawn at all.
                        if (!(usableHeight < 4f * density * sc)) {
                            // Baseline
                            geom.color = (p.text and 0xffffff) or 0x30000000
                            geom.strokeWidth = max(1f, sc * density)
                            c.drawLine(pad, graphBottom, size.width - pad, graphBottom, geom)
                            metrics.forEachIndexed { i, m ->
                                val s = series.getOrNull(i) ?: return@forEachIndexed
                                if (s.values.isEmpty()) return@forEachIndexed
                                val value = values.getOrNull(i)
                                // Metrics with a fixed 0–100 range always plot on that full scale,
                                // so graphs of different windows stay comparable.
                                val (lo, hi) = if (m.min == 0.0 && m.max == 100.0) {
                                    0.0 to 100.0
                                } else {
                                    val plotted = s.values.filter { !it.isNaN() }.toMutableList()
                                    if (value != null && !value.isNaN()) plotted += value.toFloat()
                                    if (plotted.isEmpty()) {
                                        m.min to m.max
                                    } else {
                                        val plottedMin = plotted.min().toDouble()
                                        val plottedMax = plotted.max().toDouble()
                                        val span = plottedMax - plottedMin
                                        // The range is padded by 10% of the span, for example
                                        // samples 40..60 plot on 38..62. A flat series, where the
                                        // span is near zero, is padded by max(1, 5% of the value)
                                        // instead.
                                        val lift = if (span < 1e-9) {
                                            max(1.0, abs(plottedMax) * 0.05)
                                        } else span * 0.1
                                        val lower = plottedMin.let {
                                            when {
                                                // A non-negative minimum is never padded below zero.
                                                // For example, flat samples of 0.5 give a lift of 1
                                                // and plot on 0.0..1.5, while negative minimums are
                                                // padded normally.
                                                it >= 0 && it - lift < 0 -> 0.0
                                                else -> it - lift
                                            }
                                        }
                                        lower to (plottedMax + lift)
                                    }
                                }
                                // Guards the y mapping against a zero or negative span, which can
                                // happen when the metric's own min and max are equal.
                                val spread = (hi - lo).takeIf { it > 0.0 } ?: 1.0

                                // n is the full sample count including NaN gaps, so x positions
                                // keep their place in time even where samples are missing.
                                val n = s.values.size
                                val ln = Paint(Paint.ANTI_ALIAS_FLAG)
                                ln.style = Paint.Style.STROKE
                                ln.strokeWidth = max(1.5f, 2f * density * sc)
                                ln.strokeJoin = Paint.Join.ROUND
                                ln.strokeCap = Paint.Cap.ROUND
                                ln.color = inks[i] or 0xff000000.toInt()
                                // The dot paint copies every stroke setting and colour from the
                                // line paint and only switches to a fill.
                                val dot = Paint(ln).apply { style = Paint.Style.FILL }
                                // Split the samples into runs at gaps wider than maxGap; single-sample runs become dots.
                                val runs = java.util.ArrayList<IntArray>()
                                run {
                                    val cur = java.util.ArrayList<Int>()
                                    var last = -1
                                    s.values.forEachIndexed { k, raw ->
                                        if (raw.isNaN()) return@forEachIndexed
                                        // NaN samples are skipped without ending a run. Only the
                                        // index distance matters. For example, with maxGap 2,
                                        // valid indices 0, 1, 2, 5 and 6 split into runs [0,1,2]
                                        // and [5,6] because 5 - 2 = 3.
                                        if (last >= 0 && k - last > s.maxGap) {
                                            runs += cur.toIntArray(); cur.clear()
                                        }
                                        cur += k; last = k
                                    }
                                    if (cur.isNotEmpty()) runs += cur.toIntArray()
                                }
                                for (run in runs) {
                                    if (run.size == 1) {
                                        val k = run[0]
                                        // A lone sample would be invisible as a path, so it is
                                        // drawn as a filled circle whose radius equals the line
                                        // width.
                                        c.drawCircle(WidgetDraw.graphPx(pad, size.width - pad, n, k),
                                            WidgetDraw.graphPy(graphBottom, graphTop, lo, spread, s.values[k]),
                                            ln.strokeWidth, dot)
                                    } else {
                                        val path = Path()
                                        run.forEachIndexed { j, k ->
                                            val px = WidgetDraw.graphPx(pad, size.width - pad, n, k)
                                            val py = WidgetDraw.graphPy(graphBottom, graphTop, lo, spread, s.values[k])
                                            if (j == 0) path.moveTo(px, py) else path.lineTo(px, py)
                                        }
                                        c.drawPath(path, ln)
                                    }
                                }
                            }
                        }
                    }
                    // The bitmap is set on the views only after all drawing has finished.
                    v.setImageViewBitmap(R.id.image, bmp)
                    // Spoken summary of the metrics for accessibility.
                    v.setContentDescription(
                        R.id.image,
                        metrics.mapIndexed { i, m -> "${metricLabel(m)} ${m.format(values[i])}" }.joinToString(", "),
                    )
                    v
                }
            }
        }
    }

    /**
     * Shows a text message in place of the readings, with its own tap action. The layout signature
     * includes the prefs, so a settings change redraws the message.
     */
    fun message(w: Placed, msg: Message) {
        val signature = "msg:$msg:${w.prefs}"
        if (layouts[w.id] == signature) return // already showing this message
        val v = base(w, true)
        v.setViewVisibility(R.id.msg, View.VISIBLE)
        v.setTextViewText(R.id.msg, msg.text)
        v.setTextColor(R.id.msg, w.prefs.text or -16777216)
        val digits = w.prefs.kind == WidgetKind.DIGITS
        // Hides whichever content view the widget kind uses, so only the message remains visible.
        v.setViewVisibility(if (digits) R.id.content else R.id.image, View.GONE)
        val intent = when (msg) {
            // The background-permission message taps through to the consent route for widgets.
            // Every other message opens the system page.
            Message.BACKGROUND_PERMISSION -> AccessReader.pendingIntent(context, w.id, Route.BACKGROUND_CONSENT, Feature.WIDGETS)
            else -> Widgets.open(context, w.id, Page.SYS)
        }
        v.setOnClickPendingIntent(R.id.root, intent)
        layouts[w.id] = signature
        send(w.id, v, false)
        // Dropping the content signature makes the next successful frame rebuild its contents
        // instead of being skipped as unchanged.
        contents.remove(w.id)
    }

    /**
     * Sends a full or partial update. A RuntimeException is logged instead of propagated, and it
     * forgets both signatures so the next frame is sent in full.
     */
    fun send(id: Int, v: RemoteViews, partial: Boolean) {
        try {
            if (partial) manager.partiallyUpdateAppWidget(id, v) else manager.updateAppWidget(id, v)
        } catch (e: RuntimeException) {
            Log.w("SRM", "widget $id update failed", e)
            layouts.remove(id)
            contents.remove(id)
        }
    }

    /**
     * The view ids are indexed in parallel: cell i holds LABELS[i] and VALUES[i], and each row id
     * holds two consecutive cells.
     */
    private companion object {
        val ROWS = intArrayOf(R.id.row0, R.id.row1, R.id.row2)
        val CELLS = intArrayOf(R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5)
        val LABELS = intArrayOf(R.id.label0, R.id.label1, R.id.label2, R.id.label3, R.id.label4, R.id.label5)
        val VALUES = intArrayOf(R.id.value0, R.id.value1, R.id.value2, R.id.value3, R.id.value4, R.id.value5)
    }
}
