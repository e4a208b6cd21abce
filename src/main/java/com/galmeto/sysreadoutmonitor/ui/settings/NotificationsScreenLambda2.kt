/*
 * Replays a StatusValueCard call. The preferences, channel state and five callbacks captured here
 * are passed through unchanged, together with the composer and the flags from
 * updateChangedFlags(1).
 */
package com.galmeto.sysreadoutmonitor.ui.settings


import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.widget.ChannelState

import kotlin.Unit
import kotlin.jvm.functions.Function2

class NotificationsScreenLambda2(val prefs: MonitorPrefs, val channel: ChannelState, val update: (String) -> Unit, val onCritical: (String?) -> Unit, val onWarn: (String?) -> Unit, val showWhy: () -> Unit, val scrollTo: () -> Unit, changed: Int) : Function2<Any?, Any?, Unit> {
  override fun invoke(composer: Any?, changedFlags: Any?) {
    // The composer must be a ComposerImpl, and the second invoke argument is never read.
    val impl = composer as ComposerImpl
    val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
    NotificationsScreenKt.StatusValueCard(prefs, channel, update, onCritical, onWarn, showWhy, scrollTo, impl, updateChangedFlags)
  }
}
