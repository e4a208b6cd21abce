/*
 * Reads today's use of the device from usage stats (needs usage access): the time any app was in
 * the foreground since local midnight, and how many apps were used. Overlapping activities (split
 * screen, an activity opening over another) count once.
 */
package com.galmeto.sysreadoutmonitor.log

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.Process
import java.time.LocalDate
import java.time.ZoneId

/** Usage access check and today's screen time. */
class UsageReader(private val context: Context) {

    private val usm = context.getSystemService(UsageStatsManager::class.java)

    /** Whether the app op GET_USAGE_STATS is allowed for this app. */
    fun hasAccess(): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /** (foreground ms since local midnight, number of apps used today). */
    fun today(): Pair<Long, Int> {
        val now = System.currentTimeMillis()
        val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val events = usm?.queryEvents(start, now) ?: return 0L to 0
        val open = HashSet<String>()
        val apps = HashSet<String>()
        var since = 0L
        var total = 0L
        val e = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(e)
            val key = "${e.packageName}/${e.className}"
            when (e.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    if (open.isEmpty()) since = e.timeStamp
                    open += key
                    apps += e.packageName
                }
                UsageEvents.Event.ACTIVITY_PAUSED, UsageEvents.Event.ACTIVITY_STOPPED ->
                    if (open.remove(key) && open.isEmpty()) total += e.timeStamp - since
            }
        }
        // Still in the foreground now.
        if (open.isNotEmpty()) total += now - since
        return total to apps.size
    }
}
