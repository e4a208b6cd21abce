package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.galmeto.sysreadoutmonitor.widget.Metric

/**
 * Draws the arrow button for reordering one metric, with a description for screen readers that
 * names the metric.
 */
internal class ValuesPickerMoveIcon(private val metric: Metric, private val kind: Int) {

	@Composable
	operator fun invoke() {
		// This table matches the row labels in ValuesPickerRowsContent, so keep both in step. Any
		// ordinal above 16 throws NoWhenBranchMatchedException.
		val label = when (metric.ordinal) {
			0 -> "Battery level"
			1 -> "Battery temperature"
			2 -> "Battery current (mA)"
			3 -> "Battery power (W)"
			4 -> "Memory used"
			5 -> "Swap used"
			6 -> "CPU clock speed (% of maximum)"
			7 -> "Internal storage used"
			8 -> "Download speed"
			9 -> "Upload speed"
			10 -> "Wi-Fi signal (dBm)"
			11 -> "Mobile signal (dBm)"
			12 -> "Steps today"
			13 -> "Screen time today"
			14 -> "CPU load"
			15 -> "Load average (1 min)"
			16 -> "Highest temperature"
			else -> throw NoWhenBranchMatchedException()
		}
		// Only kind 0 gives the up arrow. Any other kind, such as 2, gives "Move CPU load down".
		return (if (kind == 0) {
			Icon(
				imageVector = Icons.Default.KeyboardArrowUp,
				contentDescription = "Move $label up"
			)
		} else {
			Icon(
				imageVector = Icons.Default.KeyboardArrowDown,
				contentDescription = "Move $label down"
			)
		})
	}
}
