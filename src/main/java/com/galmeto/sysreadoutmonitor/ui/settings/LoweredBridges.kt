/*
 * Bridges for the lowered settings bodies. Those bodies call library code under
 * its JVM facade names (TextKt, SizeKt, BoxKt...), internal runtime names (ComposerImpl,
 * AnchoredGroupPath) and with explicit composer arguments. Kotlin cannot name a facade, so each
 * facade is an object of the same name here, and each lowered call shape is a same-package
 * function that runs the real composable through the composer it was handed. A set bit in a
 * `default` mask means the caller left that parameter at its default.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Runtime 1.12 has no ComposerImpl; the lowered bodies only use the Composer interface. */
typealias ComposerImpl = Composer

/**
 * Runs a composable [body] at the composer's current position. The body is a composable lambda,
 * so it opens its own restart group and a skip inside it never skips the caller's group.
 */
internal fun lowered(composer: Composer, changed: Int, body: @Composable () -> Unit) {
    (body as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * The changed flags that hand a lowered trailing-lambda body to [lowered]. Where the body's own flag
 * word [flags] lets it skip (0x10 under the mask 0x11), the body's whole group is skipped, which
 * keeps what it drew last time; a skip inside the body would sit in a branch group of its own and
 * replace the content instead.
 */
internal fun loweredSkip(flags: Any?): Int = if ((flags as Number).toInt() and 0x11 == 0x10) 2 else 1

/** Reads a value that only a composable can give (a remembered state, a composition local). */
internal fun <T> loweredValue(composer: Composer, body: @Composable () -> T): T =
    (body as (Composer, Int) -> T)(composer, 1)

/**
 * Unchecked cast for composable function objects: an `as` to a function type checks the arity, and
 * a ComposableLambda answers to Function2 first, so `as @Composable RowScope.() -> Unit` throws.
 */
internal fun <T> Any.unsafe(): T = this as T

/** ComposerImpl.end(isNode): closes the node or the replace group the lowered body opened. */
internal fun Composer.end(isNode: Boolean) = if (isNode) endNode() else endReplaceGroup()

/** The old name of [Composer.currentCompositionLocalMap]. */
internal fun Composer.currentCompositionLocalScope(): CompositionLocalMap = currentCompositionLocalMap

/** Packed colour of a lowered call: a Color, a packed Long unless [defaulted], else unspecified. */
private fun colourOf(color: Any?, defaulted: Boolean): Color = when {
    color is Color -> color
    color is Long && !defaulted -> Color(color.toULong())
    else -> Color.Unspecified
}

/** Dp from a lowered Float (or a Dp the caller kept), or [default] when the mask bit is set. */
private fun dpOf(value: Any, defaulted: Boolean, default: Dp): Dp = when {
    defaulted -> default
    value is Dp -> value
    else -> (value as Float).dp
}

/** material3 Text with the lowered argument list; colour, modifier and style follow the mask. */
internal fun Text(
    text: String, modifier: Modifier?, color: Any?, fontSize: Long, fontStyle: Any?, letterSpacing: Long,
    decoration: Any?, align: Any?, lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int,
    minLines: Int, style: TextStyle?, composer: Composer, changed: Int, changed1: Int, default: Int,
) = lowered(composer, 1) {
    androidx.compose.material3.Text(
        text,
        if (default and 2 != 0) Modifier else modifier ?: Modifier,
        colourOf(color, default and 4 != 0),
        style = if (default and 65536 != 0) LocalTextStyle.current else style ?: LocalTextStyle.current,
    )
}

/** Spacer(modifier) with the composer first. */
internal fun Spacer(composer: Composer, modifier: Modifier) =
    lowered(composer, 1) { androidx.compose.foundation.layout.Spacer(modifier) }

/** SegmentedButtonDefaults.itemShape is composable; the lowered row asks it through its composer. */
internal fun itemShape(index: Int, count: Int, composer: Composer): Shape =
    loweredValue(composer) { SegmentedButtonDefaults.itemShape(index, count) }

/**
 * SegmentedButton as the lowered row calls it. The call passes no default mask, so the
 * placeholders false/null/null/null stand for the defaults.
 */
internal fun SingleChoiceSegmentedButtonRowScope.SegmentedButton(
    selected: Boolean, onClick: () -> Unit, shape: Shape, modifier: Modifier, enabled: Boolean,
    colors: SegmentedButtonColors?, border: BorderStroke?, interactionSource: MutableInteractionSource?,
    label: Any, composer: Composer, changed: Int,
) {
    val scope = this
    lowered(composer, 1) {
        with(scope) {
            SegmentedButton(
                selected, onClick, shape, modifier,
                colors = colors ?: SegmentedButtonDefaults.colors(),
                label = label.unsafe<@Composable () -> Unit>(),
            )
        }
    }
}

/** rememberComposableLambda with the composer last, as the lowered row passes it. */
internal fun rememberComposableLambda(key: Int, block: Any, composer: Composer): ComposableLambda =
    loweredValue(composer) { androidx.compose.runtime.internal.rememberComposableLambda(key, true, block) }

/** ComposableLambdaImpl(key, block, tracked), the argument order of ComposableSingletons. */
internal fun ComposableLambdaImpl(key: Int, block: Any, tracked: Boolean): ComposableLambda =
    composableLambdaInstance(key, tracked, block)

/** materializeModifier(composer, modifier). */
internal fun materializeModifier(composer: Composer, modifier: Modifier): Modifier = composer.materialize(modifier)

/** The column measure policy, composable in the library. */
internal fun columnMeasurePolicy(
    vertical: Arrangement.Vertical, horizontal: Alignment.Horizontal, composer: Composer, changed: Int,
): MeasurePolicy = loweredValue(composer) { androidx.compose.foundation.layout.columnMeasurePolicy(vertical, horizontal) }

/** KeyboardOptions of the shell field (mask 112): no autocorrect, ASCII keys, Send. */
internal fun KeyboardOptions(default: Int) =
    KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Send)

/** KeyboardActions with only onSend given (mask 31). */
internal fun KeyboardActions(default: Int, onSend: KeyboardActionScope.() -> Unit) = KeyboardActions(onSend = onSend)

/** material3 Text facade. */
internal object TextKt {
    fun Text__4IGK_g(
        text: String, modifier: Modifier?, color: Any?, fontSize: Long, fontStyle: Any?, letterSpacing: Long,
        decoration: Any?, align: Any?, lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int,
        minLines: Int, style: TextStyle?, composer: Composer, changed: Int, changed1: Int, default: Int,
    ) = Text(text, modifier, color, fontSize, fontStyle, letterSpacing, decoration, align, lineHeight, overflow,
        softWrap, maxLines, minLines, style, composer, changed, changed1, default)
}

/** foundation.layout padding and Spacer facade; Floats are dp. */
internal object OffsetKt {
    fun padding(modifier: Modifier, values: PaddingValues) = modifier.padding(values)
    fun padding_VpY3zN4(modifier: Modifier, horizontal: Any, vertical: Any) =
        modifier.padding(dpOf(horizontal, false, 0.dp), dpOf(vertical, false, 0.dp))
    fun `padding_VpY3zN4$default`(modifier: Modifier, horizontal: Any, vertical: Any, default: Int) =
        modifier.padding(dpOf(horizontal, default and 1 != 0, 0.dp), dpOf(vertical, default and 2 != 0, 0.dp))
    fun `padding_qDBjuR0$default`(
        modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float, default: Int,
    ) = modifier.padding(
        dpOf(start, default and 1 != 0, 0.dp), dpOf(top, default and 2 != 0, 0.dp),
        dpOf(end, default and 4 != 0, 0.dp), dpOf(bottom, default and 8 != 0, 0.dp),
    )
    fun Spacer(composer: Composer, modifier: Modifier) = com.galmeto.sysreadoutmonitor.ui.settings.Spacer(composer, modifier)
}

/** foundation.layout size facade; Floats are dp. */
internal object SizeKt {
    val FillWholeMaxSize: Modifier = Modifier.fillMaxSize()
    val FillWholeMaxWidth: Modifier = Modifier.fillMaxWidth()
    fun `widthIn_VpY3zN4$default`(modifier: Modifier, min: Float, max: Float, default: Int) =
        modifier.widthIn(dpOf(min, default and 1 != 0, Dp.Unspecified), dpOf(max, default and 2 != 0, Dp.Unspecified))
    fun `heightIn_VpY3zN4$default`(modifier: Modifier, min: Float, max: Float, default: Int) =
        modifier.heightIn(dpOf(min, default and 1 != 0, Dp.Unspecified), dpOf(max, default and 2 != 0, Dp.Unspecified))
    fun width_3ABfNKs(modifier: Modifier, width: Float) = modifier.width(width.dp)
    fun height_3ABfNKs(modifier: Modifier, height: Float) = modifier.height(height.dp)
}

/** Box facade. */
internal object BoxKt {
    fun maybeCachedBoxMeasurePolicy(alignment: Alignment, propagateMinConstraints: Boolean): MeasurePolicy =
        androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy(alignment, propagateMinConstraints)
}

/** Column facade. */
internal object ColumnKt {
    fun columnMeasurePolicy(v: Arrangement.Vertical, h: Alignment.Horizontal, composer: Composer, changed: Int) =
        com.galmeto.sysreadoutmonitor.ui.settings.columnMeasurePolicy(v, h, composer, changed)
}

/** Row facade. */
internal object RowKt {
    fun rowMeasurePolicy(h: Arrangement.Horizontal, v: Alignment.Vertical, composer: Composer, changed: Int): MeasurePolicy =
        loweredValue(composer) { androidx.compose.foundation.layout.rowMeasurePolicy(h, v) }
}

/** Scroll facade, under the name ImageKt that the lowered code calls. */
internal object ImageKt {
    fun `verticalScroll$default`(modifier: Modifier, state: ScrollState) = modifier.verticalScroll(state)
    fun rememberScrollState(composer: Composer): ScrollState =
        loweredValue(composer) { androidx.compose.foundation.rememberScrollState() }
}

/** material3 composition locals under their facade names. */
internal object TypographyKt {
    val LocalTypography = androidx.compose.material3.LocalTypography
}

internal object ColorSchemeKt {
    val LocalColorScheme = androidx.compose.material3.LocalColorScheme
}

/** TextButton with the lowered argument list (mask bit 2 = enabled defaulted). */
internal object ButtonKt {
    fun TextButton(
        onClick: () -> Unit, modifier: Modifier, enabled: Boolean, shape: Shape?, colors: Any?, elevation: Any?,
        content: Any, composer: Composer, changed: Int, default: Int,
    ) = lowered(composer, 1) {
        androidx.compose.material3.TextButton(
            onClick, modifier, enabled = default and 4 != 0 || enabled,
            content = content.unsafe<@Composable androidx.compose.foundation.layout.RowScope.() -> Unit>(),
        )
    }
}

/** BasicTextField of the shell field: single line, not read-only. */
internal object BasicTextFieldKt {
    fun BasicTextField(
        value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, modifier: Modifier, readOnly: Boolean,
        textStyle: TextStyle, keyboardOptions: KeyboardOptions, keyboardActions: KeyboardActions, singleLine: Boolean,
        maxLines: Int, minLines: Int, visualTransformation: Any?, onTextLayout: Any?, cursorBrush: Brush,
        decorationBox: Any?, composer: Composer, changed: Int,
    ) = lowered(composer, 1) {
        BasicTextField(
            value, onValueChange, modifier, readOnly = readOnly, textStyle = textStyle,
            keyboardOptions = keyboardOptions, keyboardActions = keyboardActions, singleLine = singleLine,
            cursorBrush = cursorBrush,
        )
    }
}

internal object FocusTraversalKt {
    fun focusRequester(modifier: Modifier, requester: FocusRequester) = modifier.focusRequester(requester)
}

internal object Key_androidKt {
    fun onPreviewKeyEvent(modifier: Modifier, onKey: (KeyEvent) -> Boolean) = modifier.onPreviewKeyEvent(onKey)
}

internal object Modifier_jvmKt {
    fun materializeModifier(composer: Composer, modifier: Modifier): Modifier = composer.materialize(modifier)
}

/** Node-emission helpers of the lowered layouts. */
internal object AnchoredGroupPath {
    fun <T> set_impl(composer: Composer, value: T, block: ComposeUiNode.(T) -> Unit) =
        Updater<ComposeUiNode>(composer).set(value, block)

    fun updateChangedFlags(flags: Int): Int = androidx.compose.runtime.updateChangedFlags(flags)
}

/** R8 outline: store the key hash and write it into the node. */
internal object `Scale$$ExternalSyntheticOutline0` {
    fun m(hash: Int, composer: Composer, value: Int, block: ComposeUiNode.(Int) -> Unit) {
        composer.updateRememberedValue(hash)
        composer.apply(value, block)
    }
}
