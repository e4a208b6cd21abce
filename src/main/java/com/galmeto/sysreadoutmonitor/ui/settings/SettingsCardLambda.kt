/*
 * Replays SettingsCard or CustomColourDialog through one (Composer, Int) -> Unit. The constructor
 * overload sets classId and fills two Any? slots that invoke casts back. For SettingsCard, int
 * becomes the changed mask and second_int is passed through. For CustomColourDialog, int is the
 * dialog's first argument and second_int becomes the mask.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

internal class SettingsCardLambda : (Composer, Int) -> Unit {
    private val classId:Int
    private val capture_ONE: Any?     // Modifier or (Int) -> Unit
    private val capture_TWO: Any?     // ComposableLambdaImpl or () -> Unit
    private val int: Int
    private val second_int: Int


    constructor(
        capture_ONE: Modifier,
        capture_TWO: ComposableLambdaImpl,
        int: Int,
        second_int: Int,
    ) {
        classId = 0
        this.capture_ONE = capture_ONE
        this.capture_TWO = capture_TWO
        this.int = int
        this.second_int = second_int
    }
    /**
     * int leads this overload's parameter list, so the two constructors are told apart by both
     * argument order and types.
     */
    constructor(
        int: Int,
        capture_ONE: (Int) -> Unit,
        capture_TWO: () -> Unit,
        second_int: Int,
    )  {
        classId = 1
        this.capture_ONE = capture_ONE
        this.capture_TWO = capture_TWO
        this.int = int
        this.second_int = second_int
    }




    /**
     * Both branches set bit 0 of their mask before updateChangedFlags, so for example 0b10 becomes
     * 0b11.
     */
    override fun invoke(composer: Composer, changed: Int) {
        when (classId){
            0 ->  SettingsCard(
                capture_ONE as Modifier,
                capture_TWO as ComposableLambdaImpl,  composer, updateChangedFlags(int or 0b1), second_int
            )
            else -> CustomColourDialog(
                int,
                capture_ONE as (Int) -> Unit,
                capture_TWO as () -> Unit,

                composer, updateChangedFlags(second_int or 0b1)
            )
        }
    }

}
