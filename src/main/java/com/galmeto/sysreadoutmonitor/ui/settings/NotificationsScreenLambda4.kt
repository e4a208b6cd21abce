/*
 * Replays StatusIconPreview with the captured preferences each time it is invoked with a composer.
 */
package com.galmeto.sysreadoutmonitor.ui.settings


import com.galmeto.sysreadoutmonitor.data.MonitorPrefs

import kotlin.Unit
import kotlin.jvm.functions.Function2

class NotificationsScreenLambda4(val prefs: MonitorPrefs, changed: Int, val classId: Int) : Function2<Any?, Any?, Unit> {
  override fun invoke(composer: Any?, changedFlags: Any?) {
    // The composer must be a ComposerImpl.
    val impl = composer as ComposerImpl
    // Both branches make the same call with updateChangedFlags(1), so every classId value, 0 or
    // otherwise, draws the same preview from prefs.
    when (classId) {
      0 -> {
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
        NotificationsScreenKt.StatusIconPreview(prefs, impl, updateChangedFlags)
      }
      else -> {
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
        NotificationsScreenKt.StatusIconPreview(prefs, impl, updateChangedFlags)
      }
    }
  }
}
