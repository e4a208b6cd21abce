/*
 * Stores the arguments of one SegmentedRow call, including the nullable Int selection and both
 * (Int) -> Unit callbacks, and replays that call when invoked with a Composer. The mask passed on
 * is the stored int with bit 0 set.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class SegmentedRowLambda(
	private val capture_ONE: String,
	private val capture_TWO: List<String>,
	private val capture_THREE: Int?,
	private val capture_FOUR: (Int) -> Unit,
	private val capture_FIVE: (Int) -> Unit,
	private val int: Int,
) : (Composer, Int) -> Unit {
	override fun invoke(composer: Composer, changed: Int) {
		SegmentedRow(
			capture_ONE,
			capture_TWO,
			capture_THREE,
			capture_FOUR,
			capture_FIVE,
			composer,
			updateChangedFlags(int or 0b1)
		)
	}

}
