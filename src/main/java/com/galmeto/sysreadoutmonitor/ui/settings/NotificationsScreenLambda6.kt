/*
 * Replays a ChannelLine call with the captured channel state and settings callback, so the line
 * can be composed again from this object alone.
 */
package com.galmeto.sysreadoutmonitor.ui.settings


import com.galmeto.sysreadoutmonitor.widget.ChannelState

import kotlin.Unit
import kotlin.jvm.functions.Function2

class NotificationsScreenLambda6(val channel: ChannelState, val onSettings: () -> Unit, changed: Int, val classId: Int) : Function2<Any?, Any?, Unit> {
  override fun invoke(composer: Any?, changedFlags: Any?) {
    val impl = composer as ComposerImpl
    // Either branch passes the same arguments and flags, so classId does not change what is drawn.
    when (classId) {
      0 -> {
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
        NotificationsScreenKt.ChannelLine(channel, onSettings, impl, updateChangedFlags)
      }
      else -> {
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
        NotificationsScreenKt.ChannelLine(channel, onSettings, impl, updateChangedFlags)
      }
    }
  }
}
