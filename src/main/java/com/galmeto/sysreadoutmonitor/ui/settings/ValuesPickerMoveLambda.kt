package com.galmeto.sysreadoutmonitor.ui.settings

import com.galmeto.sysreadoutmonitor.widget.Metric

/**
 * Moves the metric one place up for kind 0 or down for any other kind, then always reports a list
 * through onChange.
 */
internal class ValuesPickerMoveLambda(private val onChange: (List<String>) -> Unit, private val selected: List<String>, private val metric: Metric, private val kind: Int) : () -> Unit {

	override fun invoke() {
		val current = metric.id
		val old = selected
		val index = old.indexOf(current)
		val target = (if (kind == 0) index - 1 else index + 1)
		return onChange(
			if ((index < 0 || target < 0 || target >= old.size)) {
				old
			} else {
				old.toMutableList().also {
					// Example: list [a,b,c] with b moved up. Index 1 and target 0: b is removed
					// and reinserted at 0, giving [b,a,c].
					it.add(index = target, element = it.removeAt(index = index))
				}
			}
		)
	}
}
