/*
 * Stores the arguments of one MockBar_DTcfvLk call and replays that call whenever invoke runs with
 * a composer.
 */
package com.galmeto.sysreadoutmonitor.ui.settings


import kotlin.Unit
import kotlin.jvm.functions.Function2

class NotificationsScreenLambda10(val normal: String, val foreground: Long, val outlineColour: Long, val critical: String?, val caption: String, val warn: Boolean, changed: Int) : Function2<Any?, Any?, Unit> {
  override fun invoke(composer: Any?, changedFlags: Any?) {
    val impl = composer as ComposerImpl
    // The fixed value goes through updateChangedFlags, and the incoming changedFlags argument is
    // never read.
    val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(197047)
    NotificationsScreenKt.MockBar_DTcfvLk(normal, foreground, outlineColour, critical, caption, warn, impl, updateChangedFlags)
  }
}
