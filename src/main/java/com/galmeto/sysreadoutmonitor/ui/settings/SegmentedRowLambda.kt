/*
 * Stores the arguments of one SegmentedRow call, including the nullable Int selection and both
 * (Int) -> Unit callbacks, and replays that call when invoked with a Composer. The mask passed on
 * is the stored flags with bit 0 set.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class SegmentedRowLambda(
	private val title: String,
	private val options: List<String>,
	private val selected: Int?,
	private val label: (Int) -> Unit,
	private val onSelect: (Int) -> Unit,
	private val flags: Int,
) : (Composer, Int) -> Unit {
	override fun invoke(composer: Composer, changed: Int) {
		SegmentedRow(
			title,
			options,
			selected,
			label,
			onSelect,
			composer,
			updateChangedFlags(flags or 0b1)
		)
	}

}
