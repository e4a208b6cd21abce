/*
 * Grants usage access and notification-listener access through Shizuku: both are shell commands
 * Android's shell user may run for any app.
 */
package com.galmeto.sysreadoutmonitor.monitor

object ShizukuSetup {
    /** Allows GET_USAGE_STATS for [pkg] in [user]. */
    suspend fun usage(bridge: ShizukuBridge, pkg: String, user: Int) {
        bridge.exec("appops set --user $user $pkg GET_USAGE_STATS allow")
    }

    /** Enables [pkg]'s notification listener in [user]. */
    suspend fun notifications(bridge: ShizukuBridge, pkg: String, user: Int) {
        bridge.exec("cmd notification allow_listener $pkg/${NotifListener::class.java.name} $user")
    }
}
