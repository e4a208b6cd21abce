/*
 * Packs three settings-screen callbacks into one function class. Each public constructor fixes
 * classId and stores its state in f0 and its flag in f1, and invoke casts the argument to the type
 * that role receives.
 */
package com.galmeto.sysreadoutmonitor.widget

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.IntSize
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.ui.settings.JournalSource

/** One-argument callbacks for the settings screen, selected by [classId]. */
internal class SettingsCallbacks private constructor(private val classId: Int, private val f0: Any, private val f1: Boolean) :
    (Any?) -> Any? {
    constructor(src: JournalSource, on: Boolean) : this(1, src, on)
    /**
     * The arguments are swapped on storage: the state goes to f0 and the flag to f1.
     */
    constructor(keepFirst: Boolean, measured: MutableIntState) : this(2, measured, keepFirst)
    constructor(dragging: Boolean, offset: MutableFloatState) : this(3, offset, dragging)

    override fun invoke(arg: Any?): Any? = when (classId) {
        // Returns whatever setting.set yields for the given prefs and flag.
        1 -> (f0 as JournalSource).setting.set(arg as MonitorPrefs, f1)
        2 -> {
            val size = arg as IntSize
            val measured = f0 as MutableIntState
            // With f1 set, only the first non-zero height is kept.
            if (!f1 || measured.intValue == 0) measured.intValue = size.height
            Unit
        }
        else -> {
            // f0: the per-row drag-offset state; f1: is THIS the row currently being dragged.
            val scope = arg as GraphicsLayerScope
            // Any classId other than 1 or 2 lands here. For example, the dragged row moves by the
            // offset at alpha 0.9, while other rows stay at 0 and alpha 1.
            scope.translationY = if (f1) (f0 as MutableFloatState).floatValue else 0f
            scope.alpha = if (f1) 0.9f else 1f
            Unit
        }
    }
}
