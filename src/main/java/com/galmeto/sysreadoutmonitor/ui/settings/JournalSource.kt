/*
 * The event journal's sources, each with the setting that switches it and what it needs to work.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import com.galmeto.sysreadoutmonitor.page.Setting

enum class JournalSource(val title: String, val setting: Setting, val needs: EventNeeds) {
    SYSTEM("System events", Setting.SYSTEM, EventNeeds.None),
    APPS("App installs and updates", Setting.APPS, EventNeeds.None),
    SERVICES("Services", Setting.SERVICES, EventNeeds.Shizuku),
    SCREEN("Screen on and off", Setting.SCREEN, EventNeeds.None),
    PROCS("Processes", Setting.PROCS, EventNeeds.Shizuku),
    CONNS("Network connections", Setting.CONNS, EventNeeds.Shizuku),
    DNS("DNS lookups", Setting.DNS, EventNeeds.DnsRunning),
    NOTIFICATIONS("Notifications", Setting.NOTIFICATIONS, EventNeeds.NotificationAccess),
}

/** What an event source needs before it records anything. */
enum class EventNeeds { None, Shizuku, DnsRunning, NotificationAccess }

/** Stores the setting through the view model. */
fun Setting.set(vm: SettingsViewModel, on: Boolean) = vm.update { set(it, on) }
