/*
 * Draws the content of a mock notification bar: a box at least 72 wide and 72 tall holding the
 * caption in the icon colour. It is followed by the normal icon pair and, when a critical label
 * exists, a second pair marked active. Nothing is drawn when the flags allow skipping and the
 * composer is skipping.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.material3.Typography
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode

import kotlin.Unit
import kotlin.jvm.functions.Function3

class NotificationsScreenMockBarLambda(val iconColour: Long, val normal: String, val critical: String?, val caption: String) : Function3<Any?, Any?, Any?, Unit> {
  override fun invoke(scope: Any?, composer: Any?, changed: Any?) {
    val impl = composer as ComposerImpl
    val changedFlags = (changed as Number).toInt()
    // This is the inverse of the skip test. Flags of 16 with a skipping composer go to
    // skipToGroupEnd, while flags of 17, or any composer that is not skipping, redraw the bar.
    if ((changedFlags and 17) != 16 || !impl.skipping) {
      val companion = Modifier.Companion
      val barHeight = 72f
      // Height is fixed at 72, and width starts at a minimum of 72 with no upper bound.
      val modifier = SizeKt.`widthIn_VpY3zN4$default`(SizeKt.height_3ABfNKs(companion, barHeight), barHeight, 0.0f, 2)
      // The caption is centred vertically at the start edge, and false keeps minimum constraints
      // from being passed to the child.
      val policy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.CenterStart, false)
      val compositeKeyHash = impl.compoundKeyHash
      val localMap = impl.currentCompositionLocalScope()
      val materializedModifier = Modifier_jvmKt.materializeModifier(impl, modifier)
      val constructor = ComposeUiNode.Companion.Constructor
      impl.startReusableNode()
      if (impl.inserting) {
        impl.createNode(constructor)
      } else {
        impl.useNode()
      }
      AnchoredGroupPath.set_impl(impl, policy, ComposeUiNode.Companion.SetMeasurePolicy)
      AnchoredGroupPath.set_impl(impl, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
      val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
      if (impl.inserting || impl.rememberedValue() != compositeKeyHash) {
        `Scale$$ExternalSyntheticOutline0`.m(compositeKeyHash, impl, compositeKeyHash, setKeyHash)
      }
      AnchoredGroupPath.set_impl(impl, materializedModifier, ComposeUiNode.Companion.SetModifier)
      val labelLarge = (impl.consume(TypographyKt.LocalTypography) as Typography).labelLarge
      TextKt.Text__4IGK_g(caption, null, iconColour, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, labelLarge,
            impl, 0, 0, 65530)
      // The box node closes here, so the icon pairs below sit outside the box in the enclosing
      // layout.
      impl.end(true)
      NotificationsScreenKt.IconPair_XO_JAsU(normal, false, iconColour, impl, 48)
      // A null critical label leaves only the normal pair.
      if (critical != null) {
        NotificationsScreenKt.IconPair_XO_JAsU(critical, true, iconColour, impl, 48)
      }
    } else {
      impl.skipToGroupEnd()
    }
  }
}
