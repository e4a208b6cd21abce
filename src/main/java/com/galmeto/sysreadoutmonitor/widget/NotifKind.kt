/*
 * The app's notifications a user can swipe away or switch off: the permanent readout, the
 * status-bar value and the plain service notification. tag travels in the "kind" extra of their
 * actions and is what dismissedNotice records.
 */
package com.galmeto.sysreadoutmonitor.widget

enum class NotifKind(val tag: String) {
    Blocked("readout"),
    Permission("status"),
    Clean("service"),
}
