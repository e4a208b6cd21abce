/*
 * Wraps one of three settings composables and its two captured arguments as a (Composer, Int) ->
 * Unit that can be called later with just a Composer. classId picks the target composable, and the
 * two Any? captures are cast back to that composable's parameter types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import com.galmeto.sysreadoutmonitor.ui.widgetconfig.PreviewFrame
import com.galmeto.sysreadoutmonitor.ui.widgetconfig.WidgetConfigState

internal class LaterScreenLambda(private val classId: Int, private val capture1: Any?, private val capture2: Any?) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Any classId other than 0 or 1 takes the PreviewNotes branch, and every branch passes a
        // mask built from the constant 0b1 alone.
        when (classId) {
            0 -> LaterScreen(capture1 as Route, capture2 as () -> Unit, composer, updateChangedFlags(0b1))
            1 -> AccessRowView(capture1 as AccessRow, capture2 as () -> Unit, composer, updateChangedFlags(0b1))
            else -> PreviewNotes(
                capture1 as WidgetConfigState,
                capture2 as PreviewFrame,

                composer,
                updateChangedFlags(0b1)
            )
        }
    }

}
