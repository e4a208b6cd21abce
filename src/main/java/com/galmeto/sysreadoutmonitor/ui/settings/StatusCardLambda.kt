/*
 * Serves two composables from one (Composer, Int) -> Unit. The three-argument constructor sets
 * classId 0, and invoke then calls StatusCard. The four-argument constructor sets classId 1, and
 * invoke then calls ColourRow with the stored Int as its second argument.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class StatusCardLambda : (Composer, Int) -> Unit {
	private val classId:Int
	private val capture_ONE: String
	private val capture_TWO: ()->Unit
	private val int: Int
	constructor(
		capture_ONE: String,
		second_int: Int,
		capture_TWO: ()->Unit,
		int: Int,
	) {
		classId = 1
		this.capture_ONE = capture_ONE
		this.capture_TWO = capture_TWO
		this.int = second_int
	}

	constructor(
		capture_ONE: String,
		capture_TWO: ()->Unit,
		int: Int,
	) {
		classId = 0
		this.capture_ONE = capture_ONE
		this.capture_TWO = capture_TWO
		this.int = int
	}

	/**
	 * ColourRow gets a mask of 0b1 only, while StatusCard's mask is the stored int with bit 0 set.
	 */
	override fun invoke(composer: Composer, changed: Int) {
		when (classId) {
			0 -> StatusCard(
			capture_ONE,
			capture_TWO,
			composer,
			updateChangedFlags(int or 0b1))
			else -> ColourRow(capture_ONE, int, capture_TWO, composer, updateChangedFlags(0b1))
		}


	}

}
