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
    private val title: String,
    private val valueLabel: String,
    private val value: Float,
    private val range: ClosedFloatingPointRange<Float>,
    private val steps: Int,
    private val onChange: (Float) -> Unit,
    private val onFinished: () -> Unit,
    private val flags: Int,
) : (Composer, Int) -> Unit {
    /**
     * The incoming changed value is not used. The mask comes from the stored flags with bit 0 set,
     * so 0b100 becomes 0b101 before updateChangedFlags.
     */
    override fun invoke(composer: Composer, changed: Int) {
        SliderRow(
            title,
            valueLabel,
            value,
            range,
            steps,
            onChange,
            onFinished,
            composer,
            updateChangedFlags(flags or 0b1)
        )
    }

}
