/*
 * Replays either SwitchRow or ShizukuCard from one (Composer, Int) -> Unit, and the constructor
 * overload sets classId. The two composables share the Boolean pair, the (Boolean) -> Unit
 * callback and both Ints, so only the first two slots are typed Any and cast back in invoke. Both
 * branches build the mask the same way, from int with bit 0 set, and pass second_int unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import com.galmeto.sysreadoutmonitor.monitor.ShizukuState

internal class SwitchRowLambda : (Composer, Int) -> Unit {
    private val classId: Int
    private val capture_ONE: Any      // String or ShizukuState
    private val capture_TWO: Any      // String or Modifier
    private val capture_THREE: Boolean
    private val capture_FOUR: (Boolean) -> Unit
    private val capture_FIVE: Boolean
    private val int: Int
    private val second_int: Int

    constructor(
        capture_ONE: String,
        capture_TWO: String,
        capture_THREE: Boolean,
        capture_FOUR: (Boolean) -> Unit ,
        capture_FIVE: Boolean,
        int: Int,
        second_int: Int,
    ) {
        classId = 0
        this.capture_ONE = capture_ONE
        this.capture_TWO = capture_TWO
        this.capture_THREE = capture_THREE
        this.capture_FOUR = capture_FOUR
        this.capture_FIVE = capture_FIVE
        this.int = int
        this.second_int = second_int
    }

    /**
     * This overload takes its arguments in ShizukuCard's order, with the callback after both
     * Booleans and the Modifier last. It maps them onto the same fields the String overload fills,
     * so invoke can reorder them for each branch.
     */
    constructor(
        state: ShizukuState,
        capture_THREE: Boolean,
        capture_FIVE: Boolean,
        capture_FOUR: (Boolean) -> Unit,
        capture_TWO: Modifier,
        int: Int,
        second_int: Int,
    )
            {
        classId = 1
        this.capture_ONE = state   // stores ShizukuState
        this.capture_TWO = capture_TWO   // stores Modifier
        this.capture_THREE = capture_THREE
        this.capture_FOUR = capture_FOUR
        this.capture_FIVE = capture_FIVE
        this.int = int
        this.second_int = second_int
    }

    /**
     * A classId of 0 sends both Any slots to SwitchRow as Strings, in field order. Any other value
     * gives ShizukuCard the ShizukuState, both Booleans, then the callback, with the Modifier
     * last.
     */
    override fun invoke(composer: Composer, changed: Int) {
        when(classId){
            0 ->     SwitchRow(
                capture_ONE as String,
                capture_TWO as String,
                capture_THREE,
                capture_FOUR,
                capture_FIVE,
                composer,
                updateChangedFlags(int or 0b1),
                second_int
            )
            else -> ShizukuCard(
                capture_ONE as ShizukuState,
                capture_THREE,
                capture_FIVE,
                capture_FOUR,
                capture_TWO as Modifier,
                composer,
                updateChangedFlags(int or 0b1),
                second_int
            )
        }

    }

}
