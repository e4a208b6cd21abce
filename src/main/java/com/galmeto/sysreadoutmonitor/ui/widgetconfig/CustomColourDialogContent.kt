/*
 * Builds the body of the custom colour dialog: a hex text field, a preview swatch and red, green
 * and blue sliders, all of which read or write one shared text state. Typing and slider moves only
 * ever rewrite textState. The function never works out parsed or rgb itself, so the caller must
 * derive both from that text for the swatch, sliders and error hint to follow an edit.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.ui.settings.FilterObscuredTouches

@Composable
internal fun CustomColourDialogContent(
    parsed: Int?,
    rgb: Int,
    textState: MutableState<String>,
) {
    FilterObscuredTouches()
    // Scrolls so the error hint and all three sliders stay reachable when the dialog is shorter
    // than its content.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Typed text is cut to six characters, so a seventh digit leaves the text unchanged.
            // For example, "#3daee9ff" becomes "3DAEE9".
            OutlinedTextField(
                value = textState.value,
                onValueChange = { value ->
                    // Only the six hex digits, so a pasted "#3DAEE9" or
                    // "3daee9" reads the same.
                    textState.value = value.uppercase()
                        .filter { ch -> ch in "0123456789ABCDEF" }
                        .take(6)
                },
                modifier = Modifier.weight(1f),
                singleLine = true,
                isError = parsed == null,
                label = `ComposableSingletons$WidgetConfigScreenKt`.lambda_7,
                supportingText = `ComposableSingletons$WidgetConfigScreenKt`.lambda_8,
            )
            Spacer(Modifier.width(12.dp))
            Swatch(rgb, false, 48)
        }
        // Shown only while parsed is null, together with the field's own error state.
        if (parsed == null) {
            Text(
                text = "Enter 6 hex digits, for example 3DAEE9",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Each slider rewrites the hex text with its own channel replaced.
        ChannelSlider(
            label = "Red",
            value = (rgb shr 16) and 0xFF,
            onValue = { ch -> textState.value = "%02X%02X%02X".format(ch, (rgb shr 8) and 0xFF, rgb and 0xFF) },
        )
        // Sliders take their values from rgb, not parsed, so any slider move replaces even invalid
        // text with a full six digits. For example, with rgb 0x3DAEE9, moving green to 0x10 writes
        // "3D10E9", while red keeps (0x3DAEE9 shr 16) and 0xFF = 0x3D.
        ChannelSlider(
            label = "Green",
            value = (rgb shr 8) and 0xFF,
            onValue = { ch -> textState.value = "%02X%02X%02X".format((rgb shr 16) and 0xFF, ch, rgb and 0xFF) },
        )
        // Blue is the low byte; with 0x3DAEE9 it starts at 0xE9.
        ChannelSlider(
            label = "Blue",
            value = rgb and 0xFF,
            onValue = { ch -> textState.value = "%02X%02X%02X".format((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, ch) },
        )
    }
}
