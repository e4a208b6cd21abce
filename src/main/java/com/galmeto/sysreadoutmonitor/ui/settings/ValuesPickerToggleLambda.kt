package com.galmeto.sysreadoutmonitor.ui.settings

import com.galmeto.sysreadoutmonitor.widget.Metric

internal class ValuesPickerToggleLambda(private val onChange: (List<String>) -> Unit, private val selected: List<String>, private val metric: Metric, private val max: Int) : () -> Unit {

	override fun invoke() {
		val value = metric.id
		// The last selected value is never removed. With max 1, a new choice replaces the old one,
		// and otherwise a value is added only while below max.
		when {
			selected.contains(element = value) -> (if (selected.size > 1) {
				selected - value
			} else {
				selected
			})
			max == 1 -> listOf(element = value)
			selected.size < max -> selected + value
			else -> selected
		}.also(block = onChange)
	}
}
