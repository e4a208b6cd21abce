/*
 * Keeps the String, callback, SnackbarHostState and two ComposableLambdaImpl arguments of one
 * SettingsScaffold call, and reruns that call when invoked with a Composer.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags

internal class SettingsScaffoldLambda(
	private val capture_ONE: String,
	private val capture_TWO: () -> Unit,
	private val capture_THREE: SnackbarHostState,
	private val capture_FOUR: ComposableLambdaImpl,
	private val capture_FIVE: ComposableLambdaImpl,
	private val int: Int,
	private val second_int: Int,
) : (Composer, Int) -> Unit {
	/**
	 * The stored int gets bit 0 set before updateChangedFlags. second_int is forwarded untouched
	 * as the last argument.
	 */
	override fun invoke(composer: Composer, changed: Int) {
		SettingsScaffold(
			capture_ONE,
			capture_TWO,
			capture_THREE,
			capture_FOUR,
			capture_FIVE,
			composer,
			updateChangedFlags(int or 0b1),
			second_int
		)
	}

}
