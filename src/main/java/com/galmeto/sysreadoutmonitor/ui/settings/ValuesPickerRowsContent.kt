package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.widget.Metric

/**
 * One selectable row per metric, followed by a hint row when the metric lacks an access it needs.
 */
internal class ValuesPickerRowsContent(private val metrics: List<Metric>, private val selected: List<String>, private val max: Int, private val onChange: (List<String>) -> Unit, private val single: Boolean, private val missing: (Metric) -> Access?, private val onFix: (Access) -> Unit) {

	/**
	 * Adds rows straight into the caller's column, one row per metric plus an optional hint row,
	 * and creates no container of its own.
	 */
	@Composable
	fun ColumnScope.Content() {
		metrics.forEach { metric ->
			val value = metric.id
			val checked = value in selected
			// Why the checkbox is disabled, if it is
			val reason = when {
				// Only multi-select (max above 1) blocks adding past the limit. Example: with max
				// 3 and three selected, every unselected box is disabled.
				value !in selected && max > 1 && selected.size >= max -> "The maximum of $max values is reached."
				// This mirrors the toggle lambda, which keeps the last value, so the only selected
				// box is shown disabled.
				value in selected && selected.size <= 1 -> "At least one value must stay."
				else -> null
			}
			// The lambda is rebuilt only when one of these keys changes, so a click always sees
			// the current selection and limit.
			val toggle = remember(onChange, selected, metric, max) {
				ValuesPickerToggleLambda(onChange, selected, metric, max)
			}
			Row(
				modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).then(
					if (single) {
						// Radio rows pass no enabled flag, so a reason never disables them. A tap
						// with max 1 replaces the choice.
						Modifier.selectable(selected = checked, role = Role.RadioButton, onClick = toggle)
					} else {
						// The whole row takes the tap, and enabled follows reason, so a blocked
						// row ignores input.
						Modifier.toggleable(
							value = checked,
							enabled = reason == null,
							role = Role.Checkbox,
							onValueChange = { toggle() }
						)
					}
				).padding(horizontal = SidePadding, vertical = 8.dp),
				horizontalArrangement = Arrangement.Start,
				verticalAlignment = Alignment.CenterVertically
			) {
				if (single) {
					// The onClick and onCheckedChange handlers are null, so the indicator only
					// shows state and the row modifier is the single click target.
					RadioButton(selected = checked, onClick = null)
				} else {
					Checkbox(checked = checked, onCheckedChange = null, enabled = reason == null)
				}
				Column(
					modifier = Modifier.weight(1.0f).padding(start = 12.dp)
				) {
					// These are the same labels as in ValuesPickerMoveIcon, chosen by the metric's
					// ordinal. An ordinal above 16 throws.
					Text(
						text = when (metric.ordinal) {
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
						},
						style = MaterialTheme.typography.bodyLarge
					)
					// The reason is shown only under unchecked rows. So the at-least-one case,
					// which applies only to a checked row, shows no text, while the max-reached
					// case does.
					if (reason != null && !checked) {
						HelperTextInline(reason)
					}
				}
			}
			// A non-null Access from missing adds a hint row with a Fix button below the metric's
			// row. A null result adds nothing.
			val access = missing(metric)
			if (access != null) {
				Row(
					modifier = Modifier.padding(start = SidePadding, end = SidePadding, bottom = 8.dp),
					horizontalArrangement = Arrangement.Start,
					verticalAlignment = Alignment.CenterVertically
				) {
					val ordinal = access.ordinal
					// Access ordinals 1, 2 and 7 get fixed wording. Any other access gets "Needs "
					// followed by its tag.
					val text = when (ordinal) {
						1 -> "Needs usage access"
						2 -> "Needs Shizuku. Shows -- until it connects."
						7 -> "Needs the physical activity permission"
						else -> "Needs " + access.tag
					}
					// StatusWord is given false and takes the remaining width, which pushes the
					// Fix button to the end of the row.
					StatusWord(false, text, Modifier.weight(1.0f))
					// The button hands the same access back to onFix. Its 48 dp minimum height
					// keeps it large enough to tap.
					TextButton(
						onClick = { onFix(access) },
						modifier = Modifier.heightIn(min = Target)
					) {
						Text("Fix")
					}
				}
			}
		}
	}
}
