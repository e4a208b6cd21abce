/*
 * The pages of the main screen. tab is the page's stable lowercase name: it is stored in the
 * settings' order, hidden and lastPage, and carried by widget taps in the PAGE extra. command is
 * what the page reads, as a shell command.
 */
package com.galmeto.sysreadoutmonitor.page

enum class Page(val tab: String, val label: String, val command: String) {
    SYS("sys", "System", "cat /proc/meminfo"),
    CPU("cpu", "CPU", "cat /proc/stat /proc/loadavg"),
    NET("net", "Network", "cat /proc/net/dev"),
    ACTIVITY("activity", "Activity", "dumpsys usagestats"),
    LOG("log", "Events", "logcat -d -t 50"),
    DNS("dns", "DNS", "getprop net.dns1"),
    SHELL("shell", "Shell", "sh");

    companion object {
        /** The pages named in [order] first, then the rest in declaration order, without [hidden]. */
        fun arrange(order: List<String>, hidden: Set<String>): List<Page> {
            val named = order.mapNotNull { tab -> entries.firstOrNull { it.tab == tab } }.distinct()
            return (named + (entries - named.toSet())).filter { it.tab !in hidden }
        }
    }
}
