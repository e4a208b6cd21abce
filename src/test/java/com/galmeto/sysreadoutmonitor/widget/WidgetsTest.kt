/*
 * Places Digits, Gauge and Graph widgets by binding ids in the shadow AppWidgetManager and drives
 * them with the broadcasts a launcher sends: updates, option changes and deletion. msg reads a
 * widget's visible message and returns null once readings replace it. settle polls the main looper
 * until a condition holds or time runs out, because redraws finish asynchronously. One test goes
 * from widgets off to a running WidgetService and checks values and tap targets. The other checks
 * the consent message and its tap, and that deletion forgets only the deleted id's prefs.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.BatteryManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsActivity
import com.sysreadoutmonitor.app.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/**
 * Placed widgets of the three kinds, driven through their providers' broadcasts: their
 * messages without the service, their readings with it, and where a tap leads.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private val app = ApplicationProvider.getApplicationContext<SrmApp>()
    private val awm = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Binds id to the provider class; the providers' broadcasts then draw into it.
     */
    private fun place(id: Int, cls: Class<*>): Int {
        awm.bindAppWidgetId(id, ComponentName(app, cls))
        return id
    }

    /**
     * An explicit broadcast to one provider, listing the widget ids it should handle.
     */
    private fun broadcast(action: String, cls: Class<*>, ids: IntArray) =
        app.sendBroadcast(Intent(action).setComponent(ComponentName(app, cls)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))

    /**
     * An empty options bundle is enough here; what matters is which provider receives the change.
     */
    private fun resize(cls: Class<*>, id: Int) = app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .setComponent(ComponentName(app, cls)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle()))

    // Widgets spaces redraws by elapsedRealtime, which Robolectric sets back for every test:
    // carry it forward as real time goes.
    @Before
    fun clock() = ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()))

    /**
     * Each round runs the main looper's pending work, then checks done, counting a throw as not
     * yet. It then sleeps 50 ms so background work can progress. It returns early once done holds
     * and silently gives up after ms.
     */
    private fun settle(ms: Long = 4000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(50)
        }
    }

    /**
     * Null when no view is hosted for the id yet, or when the message view is hidden because
     * readings are shown.
     */
    private fun msg(id: Int) = awm.getViewFor(id)?.findViewById<TextView>(R.id.msg)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun placedWidgetsShowMessageThenReadings() {
        // Default prefs and no stored widgets: widgets are off, so each placed widget should show
        // the OFF message.
        runBlocking { app.updatePrefs { MonitorPrefs() }; app.updateWidgets { emptyMap() }; app.loadedWidgets() }
        val digits = place(11, DigitsWidget::class.java)
        val gauge = place(12, GaugeWidget::class.java)
        val graph = place(13, GraphWidget::class.java)
        // a resize sent to another provider is ignored; to its own, it repaints the widgets
        resize(GaugeWidget::class.java, digits)
        // A condition that never holds waits the full 3 s, giving any wrong redraw time to appear.
        settle(3000) { false }
        // The digits id belongs to DigitsWidget, so the Gauge provider draws nothing for it.
        assertEquals(null, awm.getViewFor(digits))
        resize(DigitsWidget::class.java, digits)
        // One resize repaints all placed widgets, the graph included.
        settle { msg(digits) != null && msg(graph) != null }
        assertEquals(Message.OFF.text, msg(digits))
        // tap: opens the main activity at the system page
        awm.getViewFor(digits).findViewById<View>(R.id.root)!!.performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals("sys", open.getStringExtra("com.galmeto.sysreadoutmonitor.PAGE"))

        // With consent and widgets on, readings can replace the message once the service exists.
        app.updatePrefs { it.copy(backgroundAccepted = true, consentVersion = 1, widgetsEnabled = true) }
        // Only the gauge has stored prefs, showing net_down; digits and graph have none.
        app.updateWidgets { mapOf(gauge to WidgetPrefs(WidgetKind.GAUGE).copy(metrics = listOf("net_down"))) }
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
        // The service is only created, not started with a command.
        val service = Robolectric.buildService(WidgetService::class.java).create().get()
        // The update names only gauge and graph, yet settle waits for all three, digits too, to
        // drop their messages.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, GaugeWidget::class.java, intArrayOf(gauge, graph))
        settle { msg(digits) == null && msg(gauge) == null && msg(graph) == null }
        // Digits with no stored prefs shows the battery level: capacity 57 reads "57%".
        assertEquals("57%", awm.getViewFor(digits).findViewById<TextView>(R.id.value0)!!.text.toString())
        assertTrue(awm.getViewFor(gauge).findViewById<ImageView>(R.id.image)!!.drawable != null)
        awm.getViewFor(gauge).findViewById<View>(R.id.root)!!.performClick()
        // A gauge showing net_down opens the "net" page.
        assertEquals("net", shadowOf(app).nextStartedActivity.getStringExtra("com.galmeto.sysreadoutmonitor.PAGE"))
        service.onDestroy()
    }

    @Test
    fun withoutConsentWidgetAsksForItAndDeletionForgetsIt() {
        val graph = WidgetPrefs(WidgetKind.GRAPH)
        // Widgets enabled but no consent given. Two ids are stored so deleting one can be checked
        // against the one left.
        runBlocking { app.updatePrefs { MonitorPrefs(widgetsEnabled = true) }; app.updateWidgets { mapOf(31 to graph, 32 to graph) }; app.loadedWidgets() }
        val id = place(31, GraphWidget::class.java)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, GraphWidget::class.java, intArrayOf(id))
        settle { msg(id) != null }
        // Without consent, the widget shows the background-permission message instead of readings.
        assertEquals(Message.BACKGROUND_PERMISSION.text, msg(id))
        // its tap opens the consent screen of the settings
        awm.getViewFor(id).findViewById<View>(R.id.root)!!.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(ComponentName(app, GraphWidget::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // Deletion updates the stored widgets asynchronously; settle waits until one entry is
        // left.
        settle { runBlocking { app.loadedWidgets() }.size == 1 }
        assertEquals(mapOf(32 to graph), runBlocking { app.loadedWidgets() })
    }
}
