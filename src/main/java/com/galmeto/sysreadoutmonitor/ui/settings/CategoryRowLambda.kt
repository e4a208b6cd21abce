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
	private val title: String,
	private val summary: String,
	private val onClick: () -> Unit,
	private val enabled: Boolean,
	private val icon: ImageVector,
	private val chevron: Boolean,
	private val flags: Int,
	private val defaults: Int,
) : (Composer, Int) -> Unit {
	/**
	 * flags get bit 0 set and goes through updateChangedFlags. defaults is passed to CategoryRow
	 * unchanged as its last argument.
	 */
	override fun invoke(composer: Composer, changed: Int) {
		CategoryRow(
			title,
			summary,
			onClick,
			enabled,
			icon,
			chevron,
			composer,
			updateChangedFlags(flags or 0b1),
			defaults
		)
	}

}
