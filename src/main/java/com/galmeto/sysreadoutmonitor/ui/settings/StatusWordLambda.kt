/*
 * Captures a Boolean, a String and a Modifier for one StatusWord call and replays it through
 * invoke with only a Composer. The mask passed on is flags with bit 0 set, and defaults goes
 * through as is.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

internal class StatusWordLambda(
	private val ok: Boolean,
	private val label: String,
	private val modifier: Modifier,
	private val flags: Int,
	private val defaults: Int,
) : (Composer, Int) -> Unit {
	override fun invoke(composer: Composer, changed: Int) {
		StatusWord(
			ok,
			label,
			modifier,
			composer,
			updateChangedFlags(flags or 0b1),
			defaults
		)
	}

}
