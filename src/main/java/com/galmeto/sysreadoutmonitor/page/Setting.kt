/*
 * The plain on/off settings, each with the key the settings text export uses and the MonitorPrefs
 * field it reads and writes.
 */
package com.galmeto.sysreadoutmonitor.page

import com.galmeto.sysreadoutmonitor.data.MonitorPrefs

enum class Setting(val key: String) {
    BANNER("banner"),
    REMEMBER_PAGE("remember_page"),
    REVERSE_DNS("reverse_dns"),
    SYSTEM("system"),
    APPS("apps"),
    SERVICES("services"),
    SCREEN("screen"),
    PROCS("procs"),
    CONNS("conns"),
    DNS("dns"),
    NOTIFICATIONS("notifications"),
    NOTIF_TITLES("notif_titles"),
    LOGCAT("logcat"),
    LOGCAT_WARNINGS("logcat_warnings");

    fun get(p: MonitorPrefs): Boolean = when (this) {
        BANNER -> p.banner
        REMEMBER_PAGE -> p.rememberPage
        REVERSE_DNS -> p.resolveHosts
        SYSTEM -> p.evSystem
        APPS -> p.evApps
        SERVICES -> p.evServices
        SCREEN -> p.evScreen
        PROCS -> p.evProcs
        CONNS -> p.evConns
        DNS -> p.evDns
        NOTIFICATIONS -> p.evNotif
        NOTIF_TITLES -> p.notifTitles
        LOGCAT -> p.evLogcat
        LOGCAT_WARNINGS -> p.logcatWarnings
    }

    fun set(p: MonitorPrefs, on: Boolean): MonitorPrefs = when (this) {
        BANNER -> p.copy(banner = on)
        REMEMBER_PAGE -> p.copy(rememberPage = on)
        REVERSE_DNS -> p.copy(resolveHosts = on)
        SYSTEM -> p.copy(evSystem = on)
        APPS -> p.copy(evApps = on)
        SERVICES -> p.copy(evServices = on)
        SCREEN -> p.copy(evScreen = on)
        PROCS -> p.copy(evProcs = on)
        CONNS -> p.copy(evConns = on)
        DNS -> p.copy(evDns = on)
        NOTIFICATIONS -> p.copy(evNotif = on)
        NOTIF_TITLES -> p.copy(notifTitles = on)
        LOGCAT -> p.copy(evLogcat = on)
        LOGCAT_WARNINGS -> p.copy(logcatWarnings = on)
    }
}
