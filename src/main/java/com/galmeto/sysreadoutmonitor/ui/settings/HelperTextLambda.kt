/*
 * Replays HelperText, InfoRow or ChannelSlider from one (Composer, Int) -> Unit, chosen by
 * classId. The first constructor takes classId directly and must pair it with a matching
 * capture_TWO: a Modifier for 0, or a String for 1. The second constructor fixes classId 2 for
 * ChannelSlider.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

internal class HelperTextLambda : (Composer, Int) -> Unit {
    private val classId: Int
    private val capture_ONE: String
    private val capture_TWO: Any?      // Modifier, String or (Int) -> Unit, depending on classId
    private val int: Int
    /**
     * Any classId other than 0 or 1 sends invoke to the ChannelSlider branch, which casts
     * capture_TWO to (Int) -> Unit. A capture_TWO of the wrong type makes the cast throw
     * ClassCastException.
     */
    constructor(
        int: Int,
        classId: Int,
        capture_TWO: Any?,
        capture_ONE: String,
    ) {
        this.classId = classId
        this.capture_ONE = capture_ONE
        this.capture_TWO = capture_TWO
        this.int = int
    }
    constructor(
        capture_ONE: String,
        capture_TWO: Int,
        capture_SIX: (Int) -> Unit,
        int: Int,
    ) {
        classId = 2
        this.capture_ONE = capture_ONE
        this.capture_TWO = capture_SIX
        this.int = capture_TWO
    }

    override fun invoke(composer: Composer, changed: Int) {
        // For 0 and 1, the mask is the stored int with bit 0 set. ChannelSlider instead gets the
        // fixed 0b111 and receives int as its Int argument.
        when(classId){
            0 ->             HelperText(
                capture_ONE,
                capture_TWO as Modifier,
                composer,
                updateChangedFlags(int or 0b1)
            )

            1 -> InfoRow(
                capture_ONE,
                capture_TWO as String,
                composer,
                updateChangedFlags(int or 0b1)
            )

            else -> ChannelSlider(
                capture_ONE,
                int,
                capture_TWO as (Int) -> Unit,
                composer,
                updateChangedFlags(0b111)
            )
        }

    }

}
