/*
 * Replays an IconPair_XO_JAsU call with the captured label, active flag and colour each time it is
 * invoked with a composer.
 */
package com.galmeto.sysreadoutmonitor.ui.settings


import kotlin.Unit
import kotlin.jvm.functions.Function2

class NotificationsScreenLambda11(val label: String, val active: Boolean, val colour: Long, changed: Int) : Function2<Any?, Any?, Unit> {
  override fun invoke(composer: Any?, changedFlags: Any?) {
    // Fails with a cast error unless the composer is a ComposerImpl.
    val impl = composer as ComposerImpl
    val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(49)
    NotificationsScreenKt.IconPair_XO_JAsU(label, active, colour, impl, updateChangedFlags)
  }
}
