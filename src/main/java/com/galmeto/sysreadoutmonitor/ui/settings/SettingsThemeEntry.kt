/*
 * Kotlin entry to the settings theme. The theme itself is the lowered SettingsThemeKt (Java), which
 * takes its composer and content explicitly; this file is not named SettingsTheme.kt because its
 * facade would then clash with that class.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color

/** Material theme of the settings and widget-configuration screens; follows the system's night mode. */
@Composable
fun SettingsTheme(content: @Composable () -> Unit) {
    // Wrapped so that any content (a literal or a function reference) reaches Java as a lambda impl.
    val lambda = rememberComposableLambda(-1107421862, true, content) as ComposableLambdaImpl
    SettingsThemeKt.SettingsTheme(0, currentComposer, lambda, false)
}

/** ColorScheme's constructor for Java, which cannot call it (its Color parameters are inline). */
object SettingsSchemes {
    /** The 36 packed colours in the order of ColorScheme's constructor. */
    @JvmStatic
    fun of(vararg c: Long): ColorScheme {
        val k = c.map { Color(it.toULong()) }
        return ColorScheme(
            primary = k[0], onPrimary = k[1], primaryContainer = k[2], onPrimaryContainer = k[3],
            inversePrimary = k[4], secondary = k[5], onSecondary = k[6], secondaryContainer = k[7],
            onSecondaryContainer = k[8], tertiary = k[9], onTertiary = k[10], tertiaryContainer = k[11],
            onTertiaryContainer = k[12], background = k[13], onBackground = k[14], surface = k[15],
            onSurface = k[16], surfaceVariant = k[17], onSurfaceVariant = k[18], surfaceTint = k[19],
            inverseSurface = k[20], inverseOnSurface = k[21], error = k[22], onError = k[23],
            errorContainer = k[24], onErrorContainer = k[25], outline = k[26], outlineVariant = k[27],
            scrim = k[28], surfaceBright = k[29], surfaceDim = k[30], surfaceContainer = k[31],
            surfaceContainerHigh = k[32], surfaceContainerHighest = k[33], surfaceContainerLow = k[34],
            surfaceContainerLowest = k[35],
        )
    }
}
