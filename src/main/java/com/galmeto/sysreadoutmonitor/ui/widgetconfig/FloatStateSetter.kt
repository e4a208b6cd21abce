/*
 * Adapts a MutableFloatState into a (Float) -> Unit callback that overwrites its value.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.runtime.MutableFloatState

class FloatStateSetter(
    private val state: MutableFloatState,
) {
    operator fun invoke(value: Float) {
        state.floatValue = value
    }
}
