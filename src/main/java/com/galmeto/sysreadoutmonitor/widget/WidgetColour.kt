/*
 * Picks the colour a reading is drawn in: the accent colour, or with "Colour by state" green,
 * orange or red by the metric's tone, darker on light backgrounds so it stays readable.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.content.Context
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.term.Tone

/** 0xRRGGBB for [value] of [m]; [accent] when not by state or there is no reading. */
fun colour(m: Metric, value: Double?, byState: Boolean, accent: Int, background: Int): Int {
    if (!byState || value == null || value.isNaN()) return accent and 0xFFFFFF
    // Perceived brightness of the background (0..255); light backgrounds get the darker shades.
    val light = (0.299 * (background shr 16 and 0xFF) + 0.587 * (background shr 8 and 0xFF) +
        0.114 * (background and 0xFF)) > 150
    return when (m.tone(value)) {
        Tone.OK -> if (light) 0x0A7D0D else 0x11D116
        Tone.WARN -> if (light) 0xC45C00 else 0xF67400
        Tone.CRIT -> if (light) 0xC0392B else 0xED1515
    }
}

/** The application, for code in this package that holds only a context. */
val Context.appContext: SrmApp get() = SrmApp.of(this)

/** The "<key>: <n> kB" figure of /proc/meminfo [text], in kB; null when the key is absent. */
internal fun meminfoKb(text: String, key: String): Long? =
    text.lineSequence().firstOrNull { it.startsWith("$key:") }
        ?.substringAfter(':')?.trim()?.substringBefore(' ')?.toLongOrNull()
