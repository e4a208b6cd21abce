/*
 * The touch recorder of TouchGuard.
 */
package com.galmeto.sysreadoutmonitor.page

import android.view.MotionEvent
import com.galmeto.sysreadoutmonitor.ui.settings.TouchGuard

/**
 * Records on each down event whether the window was fully or partly covered ([kind] 14, the only
 * one). Never consumes the event, so the touch still reaches the button.
 */
class ObscuredTouchRecorder(@Suppress("unused") private val kind: Int, private val guard: TouchGuard) : (MotionEvent) -> Boolean {
    override fun invoke(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val covered = MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED
            guard.downObscured = event.flags and covered != 0
        }
        return false
    }
}
