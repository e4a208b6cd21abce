/*
 * Draws a help card body that lists numbered notification checks. For the three checks it can
 * test, it shows a pass or fail status and a button to the matching settings screen. Each entry of
 * IconHelpText.CHECKS becomes a row with a fixed-width number and a weighted text, and checks that
 * have a result get a status row plus an optional TextButton. The channel state and the
 * unrestricted flag decide the results, and the three callbacks run only from those buttons.
 * Replace groups wrap the list and each item, and every start must meet its end.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode

import com.galmeto.sysreadoutmonitor.widget.ChannelState

import kotlin.Pair
import kotlin.Unit
import kotlin.jvm.functions.Function3

class NotificationsScreenIconHelpCardLambda(val channel: ChannelState, val unrestricted: Boolean, val onAppSettings: () -> Unit, val onChannelSettings: () -> Unit, val onBattery: () -> Unit) : Function3<Any?, Any?, Any?, Unit> {
  override fun invoke(scope: Any?, composer: Any?, changed: Any?) {
    val impl = composer as ComposerImpl
    val changedFlags = (changed as Number).toInt()
    // Only bits 0 and 4 of the flags are tested. A value of 16 masks to 16, and the body is
    // skipped if the composer is skipping, keeping the earlier output. A value of 17 masks to 17,
    // and the card is always redrawn.
    if ((changedFlags and 0x11) == 16 && impl.skipping) {
      impl.skipToGroupEnd()
    } else {
      val bodyMedium = (impl.consume(TypographyKt.LocalTypography) as Typography).bodyMedium
      val onSurfaceVariant = (impl.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurfaceVariant
      val companion = Modifier.Companion
      TextKt.Text__4IGK_g("Do these checks in this order.",
            OffsetKt.`padding_VpY3zN4$default`(companion, ComponentsKt.SidePadding, 0.0f, 2), onSurfaceVariant,
            0L, null, 0L, null, null, 0L, 0, false, 0, 0, bodyMedium, impl, 54, 0, 65528)
      // Opens the group around the whole list. The end after the loop closes it, and dropping
      // either one unbalances the composer's groups.
      impl.startReplaceGroup(208800500)
      IconHelpText.CHECKS.forEachIndexed { index, check ->
        val number = index + 1
        // Only the first, second and sixth checks can be verified by the app
        val result: Pair<Boolean, String>? = when (index) {
          // Example: APP_BLOCKED gives (false, blocked message), and onFix becomes onAppSettings,
          // so a fix button is shown. Any other channel gives (true, "OK") and no button.
          0 -> Pair(channel != ChannelState.APP_BLOCKED,
                if (channel == ChannelState.APP_BLOCKED) "Blocked. Allow notifications for SR Monitor." else "OK")
          1 -> Pair(channel != ChannelState.HIDDEN,
                if (channel == ChannelState.HIDDEN) "Hidden. Set the importance to Low or higher." else "OK")
          // Passes only when unrestricted is true. A false value yields the restricted warning
          // and, through onBattery, a fix button.
          5 -> Pair(unrestricted, if (!unrestricted) "Restricted. Android may stop the service." else "OK")
          else -> null
        }
        // Indices without a result also get null here, so the button branch is never reached for
        // them.
        val onFix: (() -> Unit)? = when (index) {
          0 -> onAppSettings
          1 -> onChannelSettings
          5 -> onBattery
          else -> null
        }
        val side = ComponentsKt.SidePadding
        // The row sits between side paddings, with 12 above each check and nothing below.
        val rowModifier = OffsetKt.`padding_qDBjuR0$default`(companion, side, 12f, side, 0.0f, 8)
        val arrangement = Arrangement.Start
        val rowPolicy = RowKt.rowMeasurePolicy(arrangement, Alignment.Companion.Top, impl, 0)
        val compositeKeyHash = impl.compoundKeyHash
        val localMap = impl.currentCompositionLocalScope()
        val materializedModifier = Modifier_jvmKt.materializeModifier(impl, rowModifier)
        val constructor = ComposeUiNode.Companion.Constructor
        // Node steps run in a fixed order. The node is created on first composition or reused
        // afterwards, then measure policy, locals, key hash and modifier are set before the
        // children, and end(true) closes it.
        impl.startReusableNode()
        if (impl.inserting) {
          impl.createNode(constructor)
        } else {
          impl.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
        AnchoredGroupPath.set_impl(impl, rowPolicy, setMeasurePolicy)
        val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
        AnchoredGroupPath.set_impl(impl, localMap, setLocals)
        val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
        // The key hash is written only on insertion or when the remembered value differs from the
        // current hash.
        if (impl.inserting || impl.rememberedValue() != compositeKeyHash) {
          `Scale$$ExternalSyntheticOutline0`.m(compositeKeyHash, impl, compositeKeyHash, setKeyHash)
        }
        val setModifier = ComposeUiNode.Companion.SetModifier
        AnchoredGroupPath.set_impl(impl, materializedModifier, setModifier)
        val typography = TypographyKt.LocalTypography
        val bodyLarge = (impl.consume(typography) as Typography).bodyLarge
        // The number column is 28 wide, and index 0 shows "1.". The status row below is indented
        // by the same 28 so it lines up with the check text.
        val numberWidth = 28f
        TextKt.Text__4IGK_g("$number.", SizeKt.width_3ABfNKs(companion, numberWidth), 0L, 0L, null, 0L, null, null,
              0L, 0, false, 0, 0, bodyLarge, impl, 48, 0, 65532)
        val checkStyle = (impl.consume(typography) as Typography).bodyLarge
        require(1.0f > 0.0) { "invalid weight 1.0; must be greater than zero" }
        // Weight 1 with fill gives the check text all the width left after the number column.
        TextKt.Text__4IGK_g(check, LayoutWeightElement(1.0f, true), 0L, 0L, null, 0L, null, null, 0L, 0, false,
              0, 0, checkStyle, impl, 0, 0, 65532)
        impl.end(true)
        // Opens a per-item group for every check. It is closed after the status block whether or
        // not a status is shown, so the group structure stays matched for both cases.
        impl.startReplaceGroup(208835706)
        if (result != null) {
          // The start inset is SidePadding plus the 28-wide number column, and the end inset is
          // SidePadding.
          val statusModifier = OffsetKt.`padding_qDBjuR0$default`(companion, side + numberWidth, 0.0f, side, 0.0f, 10)
          val statusPolicy = RowKt.rowMeasurePolicy(arrangement, Alignment.Companion.CenterVertically, impl, 48)
          val statusKeyHash = impl.compoundKeyHash
          val statusLocalMap = impl.currentCompositionLocalScope()
          val statusMaterialized = Modifier_jvmKt.materializeModifier(impl, statusModifier)
          impl.startReusableNode()
          if (impl.inserting) {
            impl.createNode(constructor)
          } else {
            impl.useNode()
          }
          AnchoredGroupPath.set_impl(impl, statusPolicy, setMeasurePolicy)
          AnchoredGroupPath.set_impl(impl, statusLocalMap, setLocals)
          if (impl.inserting || impl.rememberedValue() != statusKeyHash) {
            `Scale$$ExternalSyntheticOutline0`.m(statusKeyHash, impl, statusKeyHash, setKeyHash)
          }
          AnchoredGroupPath.set_impl(impl, statusMaterialized, setModifier)
          val pass = result.first
          val detail = result.second
          require(1.0f > 0.0) { "invalid weight 1.0; must be greater than zero" }
          ComponentsKt.StatusWord(pass, detail, LayoutWeightElement(1.0f, true), impl, 0, 0)
          impl.end(true)
          // A button appears only for a failed check that has a callback, and passing checks show
          // just the status word.
          if (!pass && onFix != null) {
            // The button starts at SidePadding + 20 and is at least 48 tall.
            ButtonKt.TextButton(onFix,
                  SizeKt.`heightIn_VpY3zN4$default`(OffsetKt.`padding_qDBjuR0$default`(companion, side + 20,
                  0.0f, 0.0f, 0.0f, 14), 48f, 0.0f, 2), false, null, null, null,
                  `ComposableSingletons$NotificationsScreenKt`.lambda_3, impl, 805306416, 508)
          }
        }
        impl.end(false)
      }
      impl.end(false)
      // A 12-high spacer ends the card after the list.
      OffsetKt.Spacer(impl, SizeKt.height_3ABfNKs(companion, 12f))
    }
  }
}
