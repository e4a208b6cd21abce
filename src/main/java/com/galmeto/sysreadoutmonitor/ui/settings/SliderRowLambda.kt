/*
 * Holds every argument of one SliderRow call so the call can be replayed through invoke with only
 * a Composer. The fields are forwarded in the order they are stored.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import kotlin.ranges.ClosedFloatingPointRange

internal class SliderRowLambda(
    private val capture_ONE: String,
    private val capture_TWO: String,
    private val capture_THREE: Float,
    private val capture_FOUR: ClosedFloatingPointRange<Float>,
    private val capture_FIVE: Int,
    private val capture_SIX: (Float) -> Unit,
    private val capture_SEVEN: () -> Unit,
    private val int: Int,
) : (Composer, Int) -> Unit {
    /**
     * The incoming changed value is not used. The mask comes from the stored int with bit 0 set,
     * so 0b100 becomes 0b101 before updateChangedFlags.
     */
    override fun invoke(composer: Composer, changed: Int) {
        SliderRow(
            capture_ONE,
            capture_TWO,
            capture_THREE,
            capture_FOUR,
            capture_FIVE,
            capture_SIX,
            capture_SEVEN,
            composer,
            updateChangedFlags(int or 0b1)
        )
    }

}
