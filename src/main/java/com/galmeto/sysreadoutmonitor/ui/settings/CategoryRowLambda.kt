/*
 * Captures the arguments of one CategoryRow call so the call can be rerun later through invoke
 * with only a Composer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.vector.ImageVector

internal class CategoryRowLambda(
	private val capture_ONE: String,
	private val capture_TWO: String,
	private val capture_THREE: () -> Unit,
	private val capture_FOUR: Boolean,
	private val capture_FIVE: ImageVector,
	private val capture_SIX: Boolean,
	private val int: Int,
	private val second_int: Int,
) : (Composer, Int) -> Unit {
	/**
	 * int gets bit 0 set and goes through updateChangedFlags. second_int is passed to CategoryRow
	 * unchanged as its last argument.
	 */
	override fun invoke(composer: Composer, changed: Int) {
		CategoryRow(
			capture_ONE,
			capture_TWO,
			capture_THREE,
			capture_FOUR,
			capture_FIVE,
			capture_SIX,
			composer,
			updateChangedFlags(int or 0b1),
			second_int
		)
	}

}
