/*
 * Writes accessibility text for a swatch into a semantics block: colour swatches get a
 * content description, and opacity swatches get a state description.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs

class SwatchSemantics(
    private val label: String,
    private val value: Int,
    private val kind: Kind,
) {
    enum class Kind { COLOUR, OPACITY }

    operator fun invoke(configuration: SemanticsPropertyReceiver) {
        // A colour such as 0x80FF0000 is looked up as 0xFF0000, unnamed colours fall back to
        // Custom colour, and the hex() output follows the name.
        when (kind) {
            // Palette names are keyed by the RGB part, without alpha.
            SwatchSemantics.Kind.COLOUR ->
                configuration.contentDescription =
                    "$label, ${WidgetPrefs.PALETTE_NAMES[value and 0xFFFFFF] ?: "Custom colour"}, ${value.hex()}"
            SwatchSemantics.Kind.OPACITY ->
                configuration.stateDescription = "$label, $value"
        }
    }
}
