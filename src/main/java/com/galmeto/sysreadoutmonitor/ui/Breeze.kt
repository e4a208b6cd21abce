/*
 * The Breeze colours the terminal pages draw with, and the Hack font of their text. The font is
 * bundled as res/font/hack.ttf (Hack 3.003, MIT + Bitstream Vera; licence in
 * assets/licenses/Hack-LICENSE.md).
 */
package com.galmeto.sysreadoutmonitor.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.sysreadoutmonitor.app.R

/** The Breeze dark palette: text on the terminal background. */
object Breeze {
    /** Breeze white, the text and icon colour. */
    val foreground = Color(0xFFFCFCFC)

    /** Breeze background, behind the terminal pages. */
    val background = Color(0xFF232627)
}

/** The monospaced Hack font of the pages and the text-size preview. */
val Hack = FontFamily(Font(R.font.hack))
