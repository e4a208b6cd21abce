package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composable
import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.widget.Metric

/**
 * Captures every argument ValuesPickerList needs so the list can be drawn later by calling this
 * object with no parameters, for example as composable slot content.
 */
internal class ValuesPickerListLambda(private val selected: List<String>, private val max: Int, private val onChange: (List<String>) -> Unit, private val missing: (Metric) -> Access?, private val onFix: (Access) -> Unit, private val extra: Int) {

	@Composable
	operator fun invoke() {
		return ValuesPickerList(selected, max, onChange, missing, onFix, extra)
	}
}
