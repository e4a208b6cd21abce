/*
 * The app's notification listener: the component the listener-access screens name and that
 * ShizukuSetup enables.
 * It records each posted notification's app in the journal, with its title when "Show notification
 * titles" is on.
 */
package com.galmeto.sysreadoutmonitor.monitor

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.ui.settings.JournalSource

class NotifListener : NotificationListenerService() {

    /** Records the notification; the app's own readouts, redrawn every interval, are left out. */
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return
        val p = SrmApp.of(this).prefs.value ?: return
        val title = sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.takeIf { p.notifTitles }
        val text = listOfNotNull(sbn.packageName, title).joinToString(": ")
        Journal.record(this, JournalSource.NOTIFICATIONS, text, sensitive = true)
    }
}
