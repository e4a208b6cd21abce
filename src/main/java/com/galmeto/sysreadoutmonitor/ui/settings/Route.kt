/*
 * Every settings screen, with the path a deep link and the saved navigation state name it by, and
 * the screen Back returns to. Paths are lowercase and at most 64 characters, as AccessReader.parse
 * expects; a parent comes before its children.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

enum class Route(val path: String, val parent: Route?) {
    ROOT("", null),
    PAGES_DISPLAY("display", ROOT),
    PAGES("pages", PAGES_DISPLAY),
    PAGES_WIDGETS("widgets", ROOT),
    PAGES_NOTIFICATIONS("notifications", ROOT),
    NOTIFY_VALUES("notifications/values", PAGES_NOTIFICATIONS),
    BACKGROUND("background", ROOT),
    BACKGROUND_CONSENT("background/consent", BACKGROUND),
    PERMISSIONS_GRANTS("permissions", ROOT),
    ACCESS_SHIZUKU("permissions/shizuku", PERMISSIONS_GRANTS),
    DNS_MONITOR("dns", ROOT),
    JOURNAL_LOGGING("journal", ROOT),
    ABOUT_ABOUT("about", ROOT),
    FONT_LICENCE("about/font-licence", ABOUT_ABOUT),
}

/** The category list and the screens it opens name the same routes. */
typealias SettingsCategory = Route
typealias SettingsPage = Route
typealias Category = Route
