/*
 * Keeps the String, callback, SnackbarHostState and two ComposableLambdaImpl arguments of one
 * SettingsScaffold call, and reruns that call when invoked with a Composer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.monitor.ShizukuState
import com.galmeto.sysreadoutmonitor.ui.widgetconfig.ShizukuSheetState
import com.galmeto.sysreadoutmonitor.widget.WidgetKind
import java.text.DateFormat
import java.util.Date
import kotlin.jvm.functions.Function3

internal class SettingsScaffoldReplay(
	private val title: String,
	private val onUp: () -> Unit,
	private val snackbar: SnackbarHostState,
	private val bottomBar: ComposableLambdaImpl,
	private val content: ComposableLambdaImpl,
	private val flags: Int,
	private val defaults: Int,
) : (Composer, Int) -> Unit {
	/**
	 * The stored flags get bit 0 set before updateChangedFlags. defaults is forwarded untouched
	 * as the last argument.
	 */
	override fun invoke(composer: Composer, changed: Int) {
		SettingsScaffold(
			title,
			onUp,
			snackbar,
			bottomBar,
			content,
			composer,
			updateChangedFlags(flags or 0b1),
			defaults
		)
	}

}

/*
 * Renders several small composable bodies behind one Function3 object, picking the body by classId
 * and casting content to the type that body expects. Each call receives the composer as p2 and a
 * change bitmask as p3, and first decides whether it may skip recomposition; only body 0 reads p1,
 * as the scaffold's inner padding. Bodies 0 and the last one emit layout nodes directly, pairing
 * each startReusableNode with a closing composer.end(true), so anything emitted in between becomes
 * that node's children. The other bodies each produce one text label or info row from content.
 */
// Several composable bodies share this class; [classId] selects which one runs.
class SettingsScaffoldLambda(val classId: Int, val content: Any) :
  Function3<Any?, Any?, Any?, Any> {
  /**
   * Every branch returns Unit; a content whose runtime type does not match the branch's cast
   * throws ClassCastException.
   */
  override fun invoke(
      p1: Any?,
      p2: Any?,
      p3: Any?,
  ): Any {
    when (classId) {
      0 -> {
        val innerPadding = p1 as PaddingValues
        val composer = p2 as ComposerImpl
        val changed = (p3 as Number).toInt()
        var dirty = changed
        // The composer is asked only when the caller left the padding bits (mask 6) unset; 4 then
        // records that the padding changed, 2 that it is the same.
        if ((changed and 6) == 0) dirty = dirty or if (composer.changed(innerPadding)) 4 else 2
        // Skips only when bit 0x10 is set, bit 0 is clear and the padding is the same; e.g.
        // changed 0x10 with equal padding gives dirty 0x12 and skips, while changed 0 gives dirty
        // 2 and always recomposes.
        if ((dirty and 0x13) == 0x12 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          // Box filling the scaffold body, content aligned to the top center
          val modifier = OffsetKt.padding(SizeKt.FillWholeMaxSize, innerPadding)
          val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopCenter, false)
          val boxKeyHash = composer.compoundKeyHash
          val boxLocals = composer.currentCompositionLocalScope()
          val boxModifier = Modifier_jvmKt.materializeModifier(composer, modifier)
          val constructor = ComposeUiNode.Companion.Constructor
          composer.startReusableNode()
          // A new node is created while inserting; on recomposition the existing node at this
          // position is reused instead.
          if (composer.inserting) {
            composer.createNode(constructor)
          } else {
            composer.useNode()
          }
          val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
          AnchoredGroupPath.set_impl(composer, boxPolicy, setMeasurePolicy)
          val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
          AnchoredGroupPath.set_impl(composer, boxLocals, setLocals)
          val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
          // The key hash is written only when inserting or when it differs from the remembered
          // one, so an unchanged hash costs no node update.
          if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
            `Scale$$ExternalSyntheticOutline0`.m(boxKeyHash, composer, boxKeyHash, setKeyHash)
          }
          val setModifier = ComposeUiNode.Companion.SetModifier
          AnchoredGroupPath.set_impl(composer, boxModifier, setModifier)

          // Width-limited, vertically scrolling column holding the content
          val columnModifier =
              ImageKt.`verticalScroll$default`(
                  SizeKt.`widthIn_VpY3zN4$default`(Modifier, 0.0f, ComponentsKt.MaxContentWidth, 1)
                      .then(SizeKt.FillWholeMaxWidth),
                  ImageKt.rememberScrollState(composer),
              )
          val columnPolicy =
              ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
          val columnKeyHash = composer.compoundKeyHash
          val columnLocals = composer.currentCompositionLocalScope()
          // The modifier caps the width at MaxContentWidth, fills the width up to that cap and
          // scrolls vertically; inside the TopCenter box a capped column sits centred
          // horizontally.
          val materializedColumnModifier = Modifier_jvmKt.materializeModifier(composer, columnModifier)
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(constructor)
          } else {
            composer.useNode()
          }
          AnchoredGroupPath.set_impl(composer, columnPolicy, setMeasurePolicy)
          AnchoredGroupPath.set_impl(composer, columnLocals, setLocals)
          if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
            `Scale$$ExternalSyntheticOutline0`.m(columnKeyHash, composer, columnKeyHash, setKeyHash)
          }
          AnchoredGroupPath.set_impl(composer, materializedColumnModifier, setModifier)
          (content as ComposableLambdaImpl).invoke(ColumnScopeInstance, composer, 6)
          // content is invoked before these two ends, so it is emitted as the column's children;
          // the first end closes the column and the second the box, and dropping either leaves the
          // node groups unbalanced.
          composer.end(true)
          composer.end(true)
        }
      }
      1 -> {
        val composer = p2 as ComposerImpl
        val changed = (p3 as Number).toInt()
        if ((changed and 0x11) == 0x10 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          // Shows the GrantAction's label; every styling argument is left at its default.
          TextKt.Text__4IGK_g(
              (content as GrantAction).label, null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0,
              null, composer, 0, 0, 131070,
          )
        }
      }
      2 -> {
        val composer = p2 as ComposerImpl
        val changed = (p3 as Number).toInt()
        if ((changed and 0x11) == 0x10 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          // The value is "Not given" whenever consent is not accepted, regardless of any stored
          // timestamp.
          ComponentsKt.InfoRow(
              "Background consent",
              if (!(content as MonitorPrefs).backgroundAccepted) "Not given"
              else {
                  // A timestamp of 0 or below is treated as absent and gives plain "Accepted"; a
                  // positive value is formatted with the default locale's date style.
                  val ts = content.consentAcceptedMs
                  if (ts > 0L)
                      "Accepted on ${DateFormat.getDateInstance().format(Date(ts))}"
                  else "Accepted"
              },
              composer,
              6,
          )
        }
      }
      3 -> {
        val composer = p2 as ComposerImpl
        val changed = (p3 as Number).toInt()
        if ((changed and 0x11) == 0x10 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          // Ordinal 1 gives "Open settings", 2 gives "Set up", and every other ordinal, including
          // 0, falls back to "Allow".
          val ordinal = (content as Access).ordinal
          val label =
              when (ordinal) {
                1 -> "Open settings"
                2 -> "Set up"
                else -> "Allow"
              }
          TextKt.Text__4IGK_g(
              label, null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, composer, 0, 0,
              131070,
          )
        }
      }
      4 -> {
        val composer = p2 as ComposerImpl
        val changed = (p3 as Number).toInt()
        if ((changed and 0x11) == 0x10 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          // Only ordinals 0 to 2 have names, lowercased into labels such as "Add gauge" for
          // ordinal 1; any other ordinal throws instead of rendering a label.
          val kindName =
              when ((content as WidgetKind).ordinal) {
                0 -> "Digits"
                1 -> "Gauge"
                2 -> "Graph"
                else -> throw NoWhenBranchMatchedException()
              }
          TextKt.Text__4IGK_g(
              "Add ${kindName.lowercase()}", null, 0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0,
              null, composer, 0, 0, 131070,
          )
        }
      }
      else -> {
        // Every classId outside 0 to 4 lands here, so content must be a ShizukuSheetState for this
        // branch to work.
        val composer = p2 as ComposerImpl
        val changed = (p3 as Number).toInt()
        if ((changed and 0x11) == 0x10 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          ResultKt.FilterObscuredTouches(0, composer)
          // Scrolling column with bottom padding inside the sheet
          val modifier =
              OffsetKt.`padding_qDBjuR0$default`(
                  ImageKt.`verticalScroll$default`(Modifier, ImageKt.rememberScrollState(composer)),
                  0.0f, 0.0f, 0.0f, 24f, 7,
              )
          // The 24 of bottom padding is applied after verticalScroll, so it sits inside the
          // scrolled content and scrolls with it.
          val columnPolicy =
              ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
          val columnKeyHash = composer.compoundKeyHash
          val columnLocals = composer.currentCompositionLocalScope()
          val columnModifier = Modifier_jvmKt.materializeModifier(composer, modifier)
          val constructor = ComposeUiNode.Companion.Constructor
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(constructor)
          } else {
            composer.useNode()
          }
          AnchoredGroupPath.set_impl(composer, columnPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
          AnchoredGroupPath.set_impl(
              composer, columnLocals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
          val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
          if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
            `Scale$$ExternalSyntheticOutline0`.m(columnKeyHash, composer, columnKeyHash, setKeyHash)
          }
          AnchoredGroupPath.set_impl(composer, columnModifier, ComposeUiNode.Companion.SetModifier)
          // The replace group wraps the optional status line so the column's later children keep a
          // stable position whether or not the line is emitted; end(false) closes it before the
          // card.
          composer.startReplaceGroup(-629988681)
          val sheetState = content as ShizukuSheetState
          // Only NOT_RUNNING adds the status line; every other state shows just the card.
          if (sheetState.state == ShizukuState.NOT_RUNNING) {
            ComponentsKt.StatusWord(
                false,
                "Shizuku is not running.",
                OffsetKt.padding_VpY3zN4(Modifier, ComponentsKt.SidePadding, 8f),
                composer,
                438,
                0,
            )
          }
          composer.end(false)
          // The card receives the state, isSui flag, accessMissing value and onAction callback
          // straight from the sheet state and is emitted inside the column after the optional
          // status line.
          ResultKt.ShizukuCard(
              sheetState.state, sheetState.isSui, sheetState.accessMissing, sheetState.onAction, null,
              composer, 0, 16,
          )
          // Closes the column node opened by startReusableNode above; the replace group must
          // already be closed at this point.
          composer.end(true)
        }
      }
    }
    // The result carries no data; callers use this object only for what it emits into the
    // composer.
    return Unit
  }
}
