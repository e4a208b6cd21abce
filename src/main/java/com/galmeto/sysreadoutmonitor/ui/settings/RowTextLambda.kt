/*
 * Replays either RowText or Needs from a single (Composer, Int) -> Unit, and the constructor
 * overload fixes classId. The overloads differ in the third parameter's type: a Modifier selects
 * RowText (0), and a Boolean selects Needs (1). Both branches pass int with bit 0 set and
 * second_int as is.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

internal class RowTextLambda : (Composer, Int) -> Unit {
	private val classId: Int
	private val capture_ONE: String
	private val capture_TWO: String
	/**
	 * Holds the Modifier for classId 0 or the () -> Unit callback for classId 1, which is why it
	 * is typed Any? and cast in invoke.
	 */
	private val capture_THREE: Any?

	private val capture_FOUR: Boolean
	private val int: Int
	private val second_int: Int

	constructor(
		capture_ONE: String,
		capture_TWO: String,
		capture_THREE: Modifier,
		capture_FOUR: Boolean,
		int: Int,
		second_int: Int,
	) {
		classId = 0
		this.capture_ONE = capture_ONE
		this.capture_TWO = capture_TWO
		this.capture_THREE = capture_THREE
		this.capture_FOUR = capture_FOUR
		this.int = int
		this.second_int = second_int
	}

	constructor(
		capture_ONE: String,
		capture_TWO: String,
		capture_THREE: Boolean,
		capture_FOUR: () -> Unit,
		int: Int,
		second_int: Int,
	) {
		classId = 1
		this.capture_ONE = capture_ONE
		this.capture_TWO = capture_TWO
		// The Boolean and the callback trade places here so each shared field keeps one meaning.
		// capture_THREE is always the Any? slot, and capture_FOUR is always the Boolean.
		this.capture_THREE = capture_FOUR
		this.capture_FOUR = capture_THREE
		this.int = int
		this.second_int = second_int
	}

	override fun invoke(composer: Composer, changed: Int) {
		when (classId) {
			0 -> RowText(
				capture_ONE,
				capture_TWO,
				capture_THREE as Modifier,
				capture_FOUR,

				composer,
				updateChangedFlags(int or 0b1),
				second_int,
			)

			else -> Needs(
				capture_ONE,
				capture_TWO,
				capture_FOUR,
				capture_THREE as () -> Unit,
				composer,
				updateChangedFlags(int or 0b1),
				second_int
			)
		}


	}

}
