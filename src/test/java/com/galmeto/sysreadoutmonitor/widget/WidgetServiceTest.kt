package com.galmeto.sysreadoutmonitor.widget

import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.Icon
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import java.io.File
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * The service in the foreground with the readout, the status-bar value and its icon, their
 * Switch off actions through NotifActions, the history files, Clear history, and stopping itself.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetServiceTest {

    private val app = ApplicationProvider.getApplicationContext<SrmApp>()
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

    // Widgets spaces redraws by elapsedRealtime, which Robolectric sets back for every test:
    // carry it forward as real time goes.
    @Before
    fun clock() = ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()))

    private fun settle(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(50)
        }
    }

    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun serviceSamplesPostsRecordsAndStops() {
        runBlocking {
            app.updateWidgets { emptyMap() }
            app.updatePrefs { MonitorPrefs(backgroundAccepted = true, consentVersion = 1, readoutOn = true, statusOn = true, statusMetric = "bat_level", widgetIntervalSec = 30) }
            app.loadedPrefs()
        }
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 5)
        val controller = Robolectric.buildService(WidgetService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        settle { title(nm.getNotification(2)) != null && title(nm.getNotification(1))!!.startsWith("Battery 5%") }
        // the foreground notification is the readout, silent, on the widgets channel
        val readout = nm.getNotification(1)
        assertEquals("widgets", readout.channelId)
        assertTrue(title(readout), title(readout)!!.startsWith("Battery 5%"))
        assertTrue(shadowOf(service).lastForegroundNotificationId == 1)
        // the status-bar value with its rendered icon
        val status = nm.getNotification(2)
        assertEquals("status_value", status.channelId)
        assertEquals(Icon.TYPE_BITMAP, status.smallIcon.type)
        assertTrue(title(status), title(status)!!.endsWith("5%"))

        // Switch off on the readout turns the readout off; the plain running notice replaces it
        readout.actions.first { it.title == "Switch off" }.actionIntent.send()
        settle { title(nm.getNotification(1)) == "SR Monitor is running" }
        assertFalse(app.prefs.value!!.readoutOn)
        assertEquals("SR Monitor is running", title(nm.getNotification(1)))

        // history: the minute rings are saved as files MinuteRing.read reads
        val dir = File(app.filesDir, "history")
        service.history.save()
        val ring = MinuteRing().apply { File(dir, "bat_level.bin").inputStream().buffered().use { read(it) } }
        assertEquals(5f, ring.values[Math.floorMod(ring.last, 1440L).toInt()])
        assertTrue(service.history.recent[Metric.BATTERY_LEVEL]!!.size >= 2)
        // Clear history empties memory and files; the redraw after it records one new sample
        WidgetService.pendingClear.set(true)
        runBlocking { service.scope.launch(block = WidgetService.ClearHistory(service, null)).join() }
        // the redraw saves its new sample only if the minute has turned meanwhile, never the old ring
        val left = File(dir, "bat_level.bin").takeIf { it.exists() }
        assertFalse(left != null && MinuteRing().apply { left.inputStream().buffered().use { read(it) } }.last == ring.last)
        assertEquals(1, service.history.recent[Metric.BATTERY_LEVEL]!!.size)

        // Switch off on the status value leaves no feature: the service stops itself
        status.actions.first { it.title == "Switch off" }.actionIntent.send()
        settle { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertEquals(null, nm.getNotification(2))
        // the redraw a stop starts waits out the one-a-second spacing: let it end in this test
        settle(1500) { false }
    }
}
