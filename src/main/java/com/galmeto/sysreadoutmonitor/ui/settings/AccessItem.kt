/*
 * The accesses the permissions screen lists, one row each. access links a row to what the readings
 * and event sources need; the notification permission has none of its own.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.Manifest
import android.app.Activity
import android.os.Build
import com.galmeto.sysreadoutmonitor.log.Access

enum class AccessItem(val access: Access?, val title: String) {
    USAGE_ACCESS(Access.USAGE, "Usage access"),
    NOTIFICATION_LISTENER(Access.NOTIFICATIONS, "Notification access"),
    POST_NOTIFICATIONS(null, "Notifications"),
    ACTIVITY_RECOGNITION(Access.ACTIVITY, "Physical activity");

    /** The system would still show its in-app prompt (it offers a rationale) for this item. */
    fun can(activity: Activity): Boolean {
        val names = if (this == POST_NOTIFICATIONS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        } else access?.permissions.orEmpty()
        return names.any { activity.shouldShowRequestPermissionRationale(it) }
    }
}
