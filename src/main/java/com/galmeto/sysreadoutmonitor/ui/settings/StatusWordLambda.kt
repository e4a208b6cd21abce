/*
 * Captures a Boolean, a String and a Modifier for one StatusWord call and replays it through
 * invoke with only a Composer. The mask passed on is int with bit 0 set, and second_int goes
 * through as is.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

internal class StatusWordLambda(
	private val capture_ONE: Boolean,
	private val capture_TWO: String,
	private val capture_THREE: Modifier,
	private val int: Int,
	private val second_int: Int,
) : (Composer, Int) -> Unit {
	override fun invoke(composer: Composer, changed: Int) {
		StatusWord(
			capture_ONE,
			capture_TWO,
			capture_THREE,
			composer,
			updateChangedFlags(int or 0b1),
			second_int
		)
	}

}
