/*
 * Draws the status-bar value as a small-icon bitmap. The system tints small icons and uses only
 * their alpha, so the text is opaque on transparent; inverted, it is knocked out of a filled
 * rounded tile. The text (at most three characters, see StatusIcon.iconText) is shrunk to fit the
 * width and centred.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface

/** Renders status-bar icons of [size] × [size] pixels. */
class StatusIconRenderer(private val size: Int) {

    /** [text] in white on transparent, or knocked out of a white tile when [inverted]. */
    fun draw(text: String, inverted: Boolean): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        if (inverted) {
            val tile = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            c.drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), size / 6f, size / 6f, tile)
        }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            // Two characters fill the icon at about 0.8 of its height; three are narrowed below.
            textSize = size * 0.8f
            if (inverted) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        // Leaves a one-pixel margin, or two inside the tile so the knocked-out text keeps a rim.
        val room = size - if (inverted) 4f else 2f
        val w = p.measureText(text)
        if (w > room && w > 0f) p.textSize = p.textSize * room / w
        // Centres the digits vertically on their ascent and descent.
        val fm = p.fontMetrics
        c.drawText(text, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, p)
        return bmp
    }
}
