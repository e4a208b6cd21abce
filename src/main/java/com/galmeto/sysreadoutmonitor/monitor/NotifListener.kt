/*
 * The app's notification listener: the component the listener-access screens name and that
 * ShizukuSetup enables.
 */
package com.galmeto.sysreadoutmonitor.monitor

import android.service.notification.NotificationListenerService

class NotifListener : NotificationListenerService()
