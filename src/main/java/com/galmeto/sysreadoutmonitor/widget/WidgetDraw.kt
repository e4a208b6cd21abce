/*
 * Stateless helpers for the widget renderer and the widget service: id lookups, starting
 * WidgetService in the foreground, releasing the service's shared tick wake lock, mapping graph
 * points to pixel positions, and building text paints. The graph mappings spread points evenly
 * across the width and scale values between a bottom and a top edge, clamping y to that band.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat

/** Helpers shared by the widget renderer and the widget service. */
object WidgetDraw {

    /** The widget kind with the given id, or `null`. */
    fun byId(id: String?): WidgetKind? = WidgetKind.entries.firstOrNull { it.id == id }

    /**
     * Unknown ids are dropped and duplicates removed, keeping first-seen order; for example [a,
     * unknown, a] gives the single metric for a.
     */
    fun of(ids: List<String>): List<Metric> = ids.mapNotNull { Metric.byId[it] }.distinct()

    /** `true` once the foreground start was requested; `false` when the
     *  platform refused it. */
    fun start(context: Context): Boolean =
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, WidgetService::class.java),
            )
            true
        } catch (e: RuntimeException) {
            // A refused start is logged and reported as false, so the caller can fall back instead
            // of crashing.
            Log.w("SRM", "can't start the widget service", e)
            false
        }

    /** Releases the service's tick wake lock if it's still held, then clears it. */
    fun releaseTickLock() = synchronized(WidgetService.Companion) {
        // Locking on WidgetService.Companion orders this against other code holding that monitor;
        // the isHeld check matters because releasing a wake lock that is not held throws.
        WidgetService.tickLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        WidgetService.tickLock = null
    }

    /** Graph x in view pixels: the [index]-th of [count] points spread from
     *  [left] to [right]; a single point sits at [right]. */
    fun graphPx(left: Float, right: Float, count: Int, index: Int): Float =
        (right - left) * (if (count > 1) index / (count - 1f) else 1f) + left

    /** Graph y in view pixels, where y grows downwards: [scaleMin] maps to
     *  [bottom], `scaleMin + scaleRange` to [top], clamped between the two. */
    fun graphPy(
        bottom: Float,
        top: Float,
        scaleMin: Double,
        scaleRange: Double,
        value: Float,
    ): Float = (bottom - (value - scaleMin) / scaleRange * (bottom - top)).toFloat()
        .coerceIn(top, bottom)

    /** Anti-aliased, fully opaque text paint. */
    fun textPaint(size: Float, color: Int, bold: Boolean) =
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            typeface = if (bold) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
            textSize = size
            // The OR sets all alpha bits, so any alpha is replaced: 0x80FF0000 becomes 0xFFFF0000,
            // and 0x00336699 becomes 0xFF336699.
            this.color = (0xFF shl 24) or color
        }

}
