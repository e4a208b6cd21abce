/*
 * The app-wide settings. SettingsStore writes each field under its own JSON key (consentAt under
 * the older key "widgetsConsentAt"), and fromJson reads them back, so a field must be added to
 * both. Every field has a default, which is what a first run and an unreadable store give.
 */
package com.galmeto.sysreadoutmonitor.data

import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.NotifKind
import com.galmeto.sysreadoutmonitor.widget.NotifKindPrefsMapper
import org.json.JSONArray
import org.json.JSONObject

data class MonitorPrefs(
    val intervalSec: Int = 2,
    /** Page tabs in the user's order; pages not named follow in their own order. */
    val order: List<String> = emptyList(),
    val hidden: Set<String> = emptySet(),
    val lastPage: String? = null,
    val rememberPage: Boolean = false,
    val banner: Boolean = true,
    val textSp: Float = 12f,
    val resolveHosts: Boolean = false,
    val dnsVpn: Boolean = false,
    val logcatWarnings: Boolean = false,
    val notifTitles: Boolean = false,
    val evSystem: Boolean = true,
    val evApps: Boolean = true,
    val evServices: Boolean = false,
    val evScreen: Boolean = true,
    val evProcs: Boolean = false,
    val evConns: Boolean = false,
    val evDns: Boolean = false,
    val evNotif: Boolean = false,
    val evLogcat: Boolean = false,
    val backgroundAccepted: Boolean = false,
    val consentVersion: Int = 0,
    val consentAt: Long = 0L,
    /** Wall-clock time the consent was given; 0 when it never was. */
    val consentAcceptedMs: Long = 0L,
    val widgetsEnabled: Boolean = false,
    val widgetIntervalSec: Int = 2,
    val widgetWakeLock: Boolean = false,
    val readoutOn: Boolean = false,
    /** Metric ids of the permanent readout, at most six. */
    val notifyMetrics: List<String> = listOf(Metric.BATTERY_LEVEL.id, Metric.MEM.id, Metric.CPU_MHZ.id),
    val readoutLock: ReadoutLock = ReadoutLock.SYSTEM,
    val statusOn: Boolean = false,
    val statusMetric: String = Metric.MEM.id,
    val statusInvertCritical: Boolean = true,
    val statusLock: ReadoutLock = ReadoutLock.SYSTEM,
    /** Tag of the notification the user swiped away, until the settings screen has told them. */
    val dismissedNotice: String? = null,
    val widgetMapAt: Long = 0L,
    val hideRisky: Boolean = true,
) {
    /** Widgets are switched on; the consent is checked where they are drawn. */
    val widgetsOn: Boolean get() = widgetsEnabled

    /** The background service runs when consent is given and at least one feature uses it. */
    val serviceWanted: Boolean
        get() = backgroundAccepted && consentVersion >= Consent.VERSION && (widgetsEnabled || statusOn || readoutOn)

    /** Moves [page] by [delta] places (-1 up, +1 down) in the full page order. */
    fun movePage(page: Page, delta: Int): MonitorPrefs {
        val list = Page.arrange(order, emptySet()).toMutableList()
        val from = list.indexOf(page)
        if (from < 0) return this
        list.add((from + delta).coerceIn(0, list.size - 1), list.removeAt(from))
        return copy(order = list.map { it.tab })
    }

    /** The notification of [kind] was swiped away: off ones are switched off and remembered. */
    fun withNotif(kind: NotifKind, on: Boolean): MonitorPrefs =
        if (on) this else NotifKindPrefsMapper(kind, remember = true)(this)

    /** The notification's Switch off was tapped: off ones stop being tracked. */
    fun withTracked(kind: NotifKind, on: Boolean): MonitorPrefs =
        if (on) this else NotifKindPrefsMapper(kind, remember = false)(this)

    companion object {
        /** Page refresh choices in seconds. */
        val INTERVALS = listOf(1, 2, 5, 10)

        /** Background service read intervals in seconds. */
        val WIDGET_INTERVALS = listOf(2, 5, 10, 30)

        /** Reads what SettingsStore.update wrote; null or unreadable JSON gives the defaults. */
        fun fromJson(json: String?): MonitorPrefs {
            if (json.isNullOrBlank()) return MonitorPrefs()
            val o = try { JSONObject(json) } catch (e: Exception) { return MonitorPrefs() }
            val d = MonitorPrefs()
            fun strings(key: String, fallback: List<String>): List<String> =
                o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: fallback
            fun lock(key: String, fallback: ReadoutLock) =
                ReadoutLock.entries.firstOrNull { it.name == o.optString(key) } ?: fallback
            return MonitorPrefs(
                intervalSec = o.optInt("intervalSec", d.intervalSec),
                order = strings("order", d.order),
                hidden = strings("hidden", emptyList()).toSet(),
                lastPage = if (o.isNull("lastPage")) null else o.optString("lastPage"),
                rememberPage = o.optBoolean("rememberPage", d.rememberPage),
                banner = o.optBoolean("banner", d.banner),
                textSp = o.optDouble("textSp", d.textSp.toDouble()).toFloat(),
                resolveHosts = o.optBoolean("resolveHosts", d.resolveHosts),
                dnsVpn = o.optBoolean("dnsVpn", d.dnsVpn),
                logcatWarnings = o.optBoolean("logcatWarnings", d.logcatWarnings),
                notifTitles = o.optBoolean("notifTitles", d.notifTitles),
                evSystem = o.optBoolean("evSystem", d.evSystem),
                evApps = o.optBoolean("evApps", d.evApps),
                evServices = o.optBoolean("evServices", d.evServices),
                evScreen = o.optBoolean("evScreen", d.evScreen),
                evProcs = o.optBoolean("evProcs", d.evProcs),
                evConns = o.optBoolean("evConns", d.evConns),
                evDns = o.optBoolean("evDns", d.evDns),
                evNotif = o.optBoolean("evNotif", d.evNotif),
                evLogcat = o.optBoolean("evLogcat", d.evLogcat),
                backgroundAccepted = o.optBoolean("backgroundAccepted", d.backgroundAccepted),
                consentVersion = o.optInt("consentVersion", d.consentVersion),
                consentAt = o.optLong("widgetsConsentAt", d.consentAt),
                consentAcceptedMs = o.optLong("consentAcceptedMs", d.consentAcceptedMs),
                widgetsEnabled = o.optBoolean("widgetsEnabled", d.widgetsEnabled),
                widgetIntervalSec = o.optInt("widgetIntervalSec", d.widgetIntervalSec),
                widgetWakeLock = o.optBoolean("widgetWakeLock", d.widgetWakeLock),
                readoutOn = o.optBoolean("readoutOn", d.readoutOn),
                notifyMetrics = strings("notifyMetrics", d.notifyMetrics),
                readoutLock = lock("readoutLock", d.readoutLock),
                statusOn = o.optBoolean("statusOn", d.statusOn),
                statusMetric = o.optString("statusMetric", d.statusMetric),
                statusInvertCritical = o.optBoolean("statusInvertCritical", d.statusInvertCritical),
                statusLock = lock("statusLock", d.statusLock),
                dismissedNotice = if (o.isNull("dismissedNotice")) null else o.optString("dismissedNotice"),
                widgetMapAt = o.optLong("widgetMapAt", d.widgetMapAt),
                hideRisky = o.optBoolean("hideRisky", d.hideRisky),
            )
        }
    }
}
