/*
 * Builds a prefs transform for one notification kind that callers pass where a (MonitorPrefs) ->
 * MonitorPrefs function is expected. [remember] picks between recording the kind's tag and the
 * plain shutoff.
 */
package com.galmeto.sysreadoutmonitor.widget

import com.galmeto.sysreadoutmonitor.data.Consent
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs

/** Turns off the notification of [kind]. With [remember] set, the kind's tag is recorded too; without it,
 *  [NotifKind.Clean] turns off every feature instead. */
internal class NotifKindPrefsMapper(private val kind: NotifKind, private val remember: Boolean) : (MonitorPrefs) -> MonitorPrefs {
    override fun invoke(p: MonitorPrefs): MonitorPrefs =
        if (remember) when (kind) {
            NotifKind.Blocked -> p.copy(readoutOn = false, dismissedNotice = kind.tag)
            NotifKind.Permission -> p.copy(statusOn = false, dismissedNotice = kind.tag)
            // Clean has no flag to clear, so only its tag is recorded.
            NotifKind.Clean -> p.copy(dismissedNotice = kind.tag)
        } else when (kind) {
            NotifKind.Blocked -> p.copy(readoutOn = false)
            NotifKind.Permission -> p.copy(statusOn = false)
            // Each feature is set off in turn, and each step feeds the next.
            NotifKind.Clean -> Feature.entries.fold(p) { acc, f ->
                Consent.set(acc, f, false)
            }
        }
}
