/*
 * Writes settings and a widget map through SrmApp and reads them back through its loaded
 * accessors, comparing with equals. runBlocking is needed because the update and load calls
 * suspend. The final check builds a new SettingsStore, so it tests what a fresh reader of the
 * saved data sees, not only the app's copy.
 */
package com.galmeto.sysreadoutmonitor.data

import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.widget.WidgetKind
import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings and every widget's prefs survive a save and a load through the DataStore JSON. */
@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {

    @Test
    fun prefsAndWidgetsRoundTrip() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<SrmApp>()
        // Every field here differs from its default, so a field dropped in the round trip makes
        // the equals fail.
        val prefs = MonitorPrefs(
            order = listOf("net", "sys"), hidden = setOf("cpu"), lastPage = "net", textSp = 14.5f,
            readoutLock = ReadoutLock.SHOW, statusLock = ReadoutLock.HIDE, consentAt = 7L, hideRisky = false,
            notifyMetrics = listOf("mem", "swap"), dismissedNotice = "status", widgetIntervalSec = 5,
        )
        app.updatePrefs { prefs }
        assertEquals(prefs, app.loadedPrefs())
        val graph = WidgetPrefs(WidgetKind.GRAPH).copy(metrics = listOf("mem", "swap"), accent = 0x11D116, windowMin = 360)
        // The keys 3 and 9 are widget ids; "nope" is not a metric, so only "cpu_load" survives the
        // load.
        val gauge = WidgetPrefs(WidgetKind.GAUGE).copy(metrics = listOf("nope", "cpu_load"), transparency = 100)
        app.updateWidgets { mapOf(3 to graph, 9 to gauge) }
        // normalized on the way back: unknown metric ids are dropped
        assertEquals(mapOf(3 to graph, 9 to gauge.copy(metrics = listOf("cpu_load"))), app.loadedWidgets())
        // A null lastPage must come back as null, both from the app and from the new store.
        app.updatePrefs { it.copy(lastPage = null) }
        assertEquals(null, app.loadedPrefs().lastPage)
        assertEquals(prefs.copy(lastPage = null), SettingsStore(app).prefs.first())
    }
}
