/*
 * Shows a live widget preview for the configuration screen. It computes one uniform scale factor
 * that shrinks the widget's real dp size to fit the available bounds, and never enlarges it. A
 * checkerboard backdrop is drawn at that scaled size, and a PreviewFrameLayout is hosted inside it
 * at full size, shrunk by a graphics layer. The factory creates the view and update applies each
 * new frame to it. A topmost overlay consumes all pointer input, and the semantics are replaced
 * with one description.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.galmeto.sysreadoutmonitor.widget.SizeDp

/** Side (dp) of one checkerboard cell behind the widget preview. */
private val CHECKER_CELL = 8.dp

// Two-tone checkerboard that stands in for transparency behind the preview.
private val CHECKER_LIGHT = Color(0xFFB0B0B0)
private val CHECKER_DARK = Color(0xFF808080)

// A darker pair used when the theme's surface is dark.
private val CHECKER_LIGHT_ON_DARK = Color(0xFF8A8A8A)
private val CHECKER_DARK_ON_DARK = Color(0xFF6A6A6A)

/**
 * Renders the widget preview hosted as an [AndroidView] at the widget's real
 * size, scaled by one uniform factor to fit the available [modifier] bounds,
 * over a checkerboard that stands in for transparency. While [frame] is null a
 * progress indicator is shown instead.
 */
@Composable
fun WidgetPreview(
    frame: PreviewFrame?,
    size: SizeDp,
    description: String,
    modifier: Modifier,
) {
    // The checkerboard that stands in for transparency adapts to the theme.
    val onDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // A surface luminance below 0.5 counts as a dark theme and selects the darker checker pair.
    val checkerLight = if (onDark) CHECKER_LIGHT_ON_DARK else CHECKER_LIGHT
    val checkerDark = if (onDark) CHECKER_DARK_ON_DARK else CHECKER_DARK
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // An unbounded axis is treated as Float.MAX_VALUE, so its ratio never limits the scale. In
        // a vertically scrolling parent, for example, only the width decides.
        val availW = if (constraints.hasBoundedWidth) maxWidth.value else Float.MAX_VALUE
        val availH = if (constraints.hasBoundedHeight) maxHeight.value else Float.MAX_VALUE
        val dpW = size.width
        val dpH = size.height
        // A widget of 300×200 dp in a 250×400 dp area gives ratios 0.833 and 2.0. The smaller one,
        // capped at 1, gives a scale of 0.833 and a backdrop of 250×166.7 dp. Any zero or negative
        // dimension falls back to a scale of 1.
        val scale = if (dpW <= 0 || dpH <= 0 || availW <= 0f || availH <= 0f) 1f
        else minOf(1f, minOf(availW / dpW, availH / dpH))

        // Checkerboard backdrop sized to the scaled widget.
        Box(
            modifier = Modifier
                .size((dpW * scale).dp, (dpH * scale).dp)
                // Nothing of the widget is drawn outside the backdrop.
                .clipToBounds()
                .drawBehind {
                    // The whole area is filled with the light colour, and then only dark cells are
                    // drawn with a stride of two cells. Odd rows start one cell in, so the colours
                    // alternate. At 8 dp and density 2, row 0 gets dark cells at x 0, 32, 64 px
                    // and row 1 at 16, 48 px.
                    val cell = CHECKER_CELL.toPx()
                    drawRect(checkerLight)
                    var y = 0f
                    var row = 0
                    while (y < this.size.height) {
                        var x = if (row % 2 == 0) 0f else cell
                        while (x < this.size.width) {
                            drawRect(checkerDark, Offset(x, y), Size(cell, cell))
                            x += cell * 2
                        }
                        y += cell
                        row++
                    }
                }
                .clearAndSetSemantics { contentDescription = description },
            contentAlignment = Alignment.Center,
        ) {
            // Until a frame arrives the AndroidView is not composed, so the hosted view is created
            // only once a frame is available.
            if (frame == null) {
                CircularProgressIndicator()
            } else {
                // The widget itself at its real size, uniformly scaled to fit.
                AndroidView(
                    factory = { ctx -> PreviewFrameLayout(ctx) },
                    modifier = Modifier
                        .requiredSize(dpW.dp, dpH.dp)
                        .graphicsLayer { scaleX = scale; scaleY = scale },
                    update = { view -> view.apply(frame) },
                )
            }

            // Preview only: consume every pointer event so touches do not reach
            // anything beneath it.
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(Unit) {
                        // This loop runs until the pointerInput coroutine is cancelled when the
                        // overlay leaves composition.
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent(PointerEventPass.Main).changes.forEach { it.consume() }
                            }
                        }
                    },
            )
        }
    }
}
