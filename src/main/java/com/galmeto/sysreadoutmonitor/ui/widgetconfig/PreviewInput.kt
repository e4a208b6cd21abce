/*
 * Pairs a placed widget with a size and compares by value. MutableStateFlow uses this comparison
 * to drop inputs that equal the current one.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import com.galmeto.sysreadoutmonitor.widget.Placed
import com.galmeto.sysreadoutmonitor.widget.SizeDp

internal class PreviewInput(val widget: Placed, val size: SizeDp) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreviewInput) return false

        if (widget != other.widget) return false
        if (size != other.size) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines both fields with the usual factor of 31, so inputs that are equal hash alike.
        var result = widget.hashCode()
        result = 31 * result + size.hashCode()
        return result
    }

    override fun toString(): String {
        return "PreviewInput(widget=$widget, size=$size)"
    }
}
