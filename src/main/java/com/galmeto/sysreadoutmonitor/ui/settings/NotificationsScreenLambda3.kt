/*
 * Replays an IconHelpCard call with the captured channel state, the unrestricted flag and three
 * settings callbacks, passing them on in the order they were stored.
 */
package com.galmeto.sysreadoutmonitor.ui.settings


import com.galmeto.sysreadoutmonitor.widget.ChannelState

import kotlin.Unit
import kotlin.jvm.functions.Function2

class NotificationsScreenLambda3(val channel: ChannelState, val unrestricted: Boolean, val onAppSettings: () -> Unit, val onChannelSettings: () -> Unit, val onBattery: () -> Unit, changed: Int) : Function2<Any?, Any?, Unit> {
  override fun invoke(composer: Any?, changedFlags: Any?) {
    // The cast throws unless the composer is a ComposerImpl.
    val impl = composer as ComposerImpl
    val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
    NotificationsScreenKt.IconHelpCard(channel, unrestricted, onAppSettings, onChannelSettings, onBattery, impl, updateChangedFlags)
  }
}
