/*
 * Picks one of a widget's three colours: the slots, the round swatch, the sheet of palette swatches
 * and the custom colour dialog with its hex field and red, green and blue sliders. Colours are
 * 0xRRGGBB without alpha throughout, as WidgetPrefs stores them.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.ui.settings.BackgroundScreenConfirmWidgetText
import com.galmeto.sysreadoutmonitor.ui.settings.FilterObscuredTouches
import com.galmeto.sysreadoutmonitor.ui.settings.SidePadding
import com.galmeto.sysreadoutmonitor.ui.settings.Target
import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs
import kotlin.math.roundToInt

/** The three colours of a widget, in the order the Colours tab lists them. */
enum class ColourSlot(val title: String) {
    BACKGROUND("Background"),
    TEXT("Text"),
    ACCENT("Accent");

    fun of(prefs: WidgetPrefs): Int = when (this) {
        BACKGROUND -> prefs.background
        TEXT -> prefs.text
        ACCENT -> prefs.accent
    }
}

/** The colour as spoken and shown, e.g. "#3DAEE9". */
internal fun Int.hex(): String = WidgetPrefs.hex(this)

/**
 * A round swatch of [size] dp in [value]; a selected one gets a thicker ring and a check mark in a
 * colour that reads on it.
 */
@Composable
internal fun Swatch(value: Int, selected: Boolean, size: Int, modifier: Modifier = Modifier) {
    val colour = Color(0xFF000000.toInt() or value)
    val ring = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Box(modifier.size(size.dp).padding(4.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.matchParentSize()
                .clip(CircleShape)
                .background(colour)
                .border(if (selected) 3.dp else 1.dp, ring, CircleShape),
        )
        if (selected) {
            Icon(
                Icons.Filled.Check,
                contentDescription = null,
                tint = if (colour.luminance() > 0.5f) Color.Black else Color.White,
            )
        }
    }
}

/**
 * A sheet of the palette swatches for one colour, with a way to a custom colour. A pick is handed
 * to [onPick] and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun ColourSheet(label: String, current: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    var custom by rememberSaveable { mutableStateOf(false) }
    val pick = { colour: Int ->
        onPick(colour)
        onDismiss()
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        FilterObscuredTouches()
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Row(Modifier.padding(horizontal = SidePadding), verticalAlignment = Alignment.CenterVertically) {
                SwatchContent(
                    current, false, 48,
                    Modifier.semantics {
                        SwatchSemantics(label, current, SwatchSemantics.Kind.COLOUR)(this)
                    },
                )()
                Text(
                    label,
                    Modifier.padding(start = 12.dp).semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            FlowRow(Modifier.padding(horizontal = SidePadding, vertical = 8.dp)) {
                ColourSwatchRow(current, pick)(this)
            }
            TextButton(
                onClick = { custom = true },
                modifier = Modifier.padding(horizontal = SidePadding).heightIn(min = Target),
            ) { Text("Custom colour") }
        }
    }
    if (custom) {
        CustomColourDialog(current, { colour ->
            custom = false
            pick(colour)
        }, { custom = false })
    }
}

/**
 * A dialog that edits [initial] as six hex digits. The swatch and sliders follow the text while it
 * parses and fall back to [initial] while it does not; OK is enabled only for a valid colour.
 */
@Composable
internal fun CustomColourDialog(initial: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    val text = rememberSaveable { mutableStateOf("%06X".format(initial and 0xFFFFFF)) }
    val parsed = text.value.takeIf { it.length == 6 }?.toIntOrNull(16)
    val rgb = parsed ?: (initial and 0xFFFFFF)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { parsed?.let(onPick) },
                modifier = Modifier.heightIn(min = Target),
                enabled = parsed != null,
            ) { Text("OK") }
        },
        dismissButton = { BackgroundScreenConfirmWidgetText(onDismiss) },
        title = { Text("Custom colour") },
        text = { CustomColourDialogContent(parsed, rgb, text) },
    )
}

/** One colour channel, 0 to 255, with its name and value above the slider. */
@Composable
internal fun ChannelSlider(label: String, value: Int, onValue: (Int) -> Unit) {
    Text(
        "$label: $value",
        Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
    Slider(
        value = value.toFloat(),
        onValueChange = { onValue(it.roundToInt()) },
        modifier = Modifier.semantics { contentDescription = label },
        valueRange = 0f..255f,
    )
}
