package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composable

/**
 * Shows [text] as inline helper text for kind 0, otherwise as a bullet.
 */
internal class ValuesPickerTextLambda(private val kind: Int, private val text: String) {

	@Composable
	operator fun invoke() {
		// Only kind 0 gives inline helper text, and every other value, including negative ones,
		// gives a bullet.
		when (kind) {
			0 -> HelperTextInline(text)
			else -> Bullet(text)
		}
	}
}
