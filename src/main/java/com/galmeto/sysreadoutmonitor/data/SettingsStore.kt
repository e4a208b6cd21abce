/*
 * Persists the app's settings and its per-widget settings as two JSON strings inside one
 * preferences DataStore. The prefs and widgets flows both derive from one guarded data flow, and
 * each decodes only its own key. Writes go through update or updateWidgets. Each one decodes the
 * stored JSON, applies the caller's transform and writes the whole re-encoded object back in a
 * single edit. The field names written here must match the ones MonitorPrefs.fromJson and
 * WidgetPrefs.mapFromJson read.
 */
package com.galmeto.sysreadoutmonitor.data

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate creates the DataStore once, and every Context receiver then shares it, so all
 * SettingsStore instances read and write the same "settings" file.
 */
private val Context.prefsStore by preferencesDataStore(name = "settings")

class SettingsStore(private val context: Context) {

    // Every MonitorPrefs field is stored as one JSON string under this key rather than as separate
    // preference keys.
    private val key = stringPreferencesKey("monitor")
    // Holds the map from widget id to WidgetPrefs, also as a single JSON string.
    private val widgetsKey = stringPreferencesKey("widgets")

    // An unreadable store falls back to empty preferences; other errors propagate.
    private val settings = context.prefsStore.data.catch { e ->
        if (e is IOException) {
            Log.w("SettingsStore", "couldn't read settings", e)
            // After this fallback both keys read as absent, so fromJson and mapFromJson receive
            // null.
            emit(emptyPreferences())
        } else throw e
    }

    // Re-emits on any change to the store, including edits that only touch widgetsKey, because
    // both flows share one source.
    val prefs: Flow<MonitorPrefs> = settings.map {
        MonitorPrefs.fromJson(it[key])
    }

    val widgets: Flow<Map<Int, WidgetPrefs>> =
        settings.map { WidgetPrefs.mapFromJson(it[widgetsKey]) }

    // The transform runs inside edit, so reading, transforming and writing happen as one atomic
    // update relative to other edits of this store.
    suspend fun update(transform: (MonitorPrefs) -> MonitorPrefs) {
        context.prefsStore.edit { preferences ->
            val current = MonitorPrefs.fromJson(preferences[key])
            val next = transform(current)
            with(next) {
                // The whole object is rebuilt on every save. A MonitorPrefs field left out of this
                // list is therefore dropped on the next update.
                preferences[key] = JSONObject()
                    .put("intervalSec", intervalSec)
                    .put("order", JSONArray(order))
                    .put("hidden", JSONArray(hidden.toList()))
                    .put("lastPage", lastPage)
                    .put("rememberPage", rememberPage)
                    .put("banner", banner)
                    .put("textSp", textSp)
                    .put("resolveHosts", resolveHosts)
                    .put("dnsVpn", dnsVpn)
                    .put("logcatWarnings", logcatWarnings)
                    .put("notifTitles", notifTitles)
                    .put("evSystem", evSystem)
                    .put("evApps", evApps)
                    .put("evServices", evServices)
                    .put("evScreen", evScreen)
                    .put("evProcs", evProcs)
                    .put("evConns", evConns)
                    .put("evDns", evDns)
                    .put("evNotif", evNotif)
                    .put("evLogcat", evLogcat)
                    .put("backgroundAccepted", backgroundAccepted)
                    .put("consentVersion", consentVersion)
                    .put("widgetsConsentAt", consentAt)
                    .put("consentAcceptedMs", consentAcceptedMs)
                    .put("widgetsEnabled", widgetsEnabled)
                    .put("widgetIntervalSec", widgetIntervalSec)
                    .put("widgetWakeLock", widgetWakeLock)
                    .put("readoutOn", readoutOn)
                    .put("notifyMetrics", JSONArray(notifyMetrics))
                    .put("readoutLock", readoutLock.name)
                    .put("statusOn", statusOn)
                    .put("statusMetric", statusMetric)
                    .put("statusInvertCritical", statusInvertCritical)
                    .put("statusLock", statusLock.name)
                    .put("dismissedNotice", dismissedNotice)
                    .put("widgetMapAt", widgetMapAt)
                    .put("hideRisky", hideRisky)
                    .toString()
            }
        }
    }

    // Replaces the whole widget object, so a widget id missing from the returned map is deleted.
    // An empty map is stored as "{}".
    suspend fun updateWidgets(transform: (Map<Int, WidgetPrefs>) -> Map<Int, WidgetPrefs>) {
        context.prefsStore.edit { preferences ->
            val current = WidgetPrefs.mapFromJson(preferences[widgetsKey])
            val next = transform(current)
            // Integer widget ids become string keys because JSON object keys are always strings.
            preferences[widgetsKey] = JSONObject().also { root ->
                next.forEach { (id, p) ->
                    root.put(
                        id.toString(),
                        p.run {
                            // Colours are encoded through WidgetPrefs.hex, and kind is stored by
                            // its id rather than its enum name.
                            JSONObject()
                                .put("kind", kind.id)
                                .put("metrics", JSONArray(metrics))
                                .put("background", WidgetPrefs.hex(background))
                                .put("transparency", transparency)
                                .put("text", WidgetPrefs.hex(text))
                                .put("accent", WidgetPrefs.hex(accent))
                                .put("byState", byState)
                                .put("windowMin", windowMin)
                                .put("labels", labels)
                        },
                    )
                }
            }.toString()
        }
    }

}
