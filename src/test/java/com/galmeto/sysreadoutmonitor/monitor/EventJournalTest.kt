package com.galmeto.sysreadoutmonitor.monitor

import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.MainActivity
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.stubs.ShizukuServerStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The switched-on sources record into the journal, which the Events and DNS pages show. */
@RunWith(RobolectricTestRunner::class)
class EventJournalTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SrmApp>()

    /**
     * Waits for the update and then reads the stored prefs back, so later steps see the change,
     * and returns those prefs.
     */
    private fun prefs(change: (MonitorPrefs) -> MonitorPrefs) = runBlocking { app.updatePrefs(change); app.loadedPrefs() }

    /**
     * Matches by substring, so texts("  ") finds every node whose text holds two spaces, the gap
     * the page puts between a source and its message.
     */
    private fun texts(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes()

    /**
     * waitUntil throws if the text has not appeared within 5 seconds, so this doubles as an
     * assertion.
     */
    private fun shows(text: String) = rule.waitUntil(5_000) { texts(text).isNotEmpty() }

    /**
     * Package, id and user are fixed, so the two posts below differ only by their title.
     */
    private fun notification(title: String) = StatusBarNotification(
        "com.example.chat", "com.example.chat", 1, null, 10_001, 0, 0,
        Notification.Builder(app, "chat").setContentTitle(title).build(), Process.myUserHandle(), 0L,
    )

    @Test
    fun sourcesRecordWhatTheEventsAndDnsPagesShow() {
        // notifTitles is not set here; the later check that "Dinner at 8" is absent expects its
        // default to leave titles out.
        prefs {
            MonitorPrefs(
                evSystem = false, evApps = true, evScreen = true, evNotif = true, evDns = true, evProcs = true, evConns = true,
                resolveHosts = true, hideRisky = false,
            )
        }
        // Broadcasts as the system sends them; System events are off, so power connected records nothing.
        for (intent in listOf(Intent(Intent.ACTION_POWER_CONNECTED), Intent(Intent.ACTION_SCREEN_OFF),
                Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.maps")))) {
            app.sendBroadcast(intent)
            // Idling after each send lets every receiver run before the next broadcast, so the
            // journal gets them in send order, which the newest-first check depends on.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A notification names its app, and its title only with titles on.
        val listener = Robolectric.buildService(NotifListener::class.java).create().get()
        listener.onNotificationPosted(notification("Dinner at 8"))
        prefs { it.copy(notifTitles = true) }
        // Posted after notifTitles is switched on, so only this title should reach the journal.
        listener.onNotificationPosted(notification("Lunch at 1"))
        // A DNS query read off the monitor's tun.
        val tun = File.createTempFile("tun", null).apply { deleteOnExit(); writeBytes(udp(53, exampleQuery)) }
        // The temp file's descriptor stands in for the tun, so relay reads the single datagram
        // that udp(53, exampleQuery) wrote.
        Robolectric.buildService(DnsLog::class.java).create().get()
            .relay(ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_ONLY), InetAddress.getLoopbackAddress())
        // The Shizuku sources over the stand-in: a process and a connection of this host appear, the
        // connection under the name the shell service's lookup gives its address.
        val server = ShizukuServerStandIn(app.packageName).handIn()
        shadowOf(Looper.getMainLooper()).idle()
        val bridge = app.acquireShizuku()
        // Port 0 takes any free port with a backlog of 1; the socket opened to it below gives a
        // connection owned by this host's process.
        val listening = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val sleeper = try {
            rule.waitUntil(10_000) { bridge.ready }
            val poller = JournalPoller(app, bridge)
            // This first poll is the baseline; a poll with no previous state reports nothing, as
            // JournalRulesTest checks for diff.
            runBlocking { poller.poll() }
            ProcessBuilder("sleep", "30").start().also {
                // The second poll runs while both the new sleep process and the socket are alive,
                // so it sees one new pid and one new connection.
                Socket(listening.inetAddress, listening.localPort).use { runBlocking { poller.poll() } }
            }
        } finally {
            app.releaseShizuku()
            server.stop()
            listening.close()
        }
        // The process is destroyed only after the polls; its pid() is still readable for the line
        // checked below.
        sleeper.destroy()

        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.PAGE, "log")).setup()
        shows("Processes  Process started: sleep (pid ${sleeper.pid()})")
        // The expected host is the local JVM's canonical name for the loopback address, which the
        // shell service's lookup should match.
        shows("→ ${listening.inetAddress.canonicalHostName}:${listening.localPort}")
        // Newest first, in the order of the page's lines.
        val lines = texts("  ").flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        val order = listOf("DNS lookups  example.com", "com.example.chat: Lunch at 1", "Updated: com.example.maps", "Screen off")
        // Sorting by where each entry first appears leaves the list unchanged only if the page
        // shows them in this order; were "Screen off" above "Updated: com.example.maps", the sort
        // would swap them and fail.
        assertEquals(order, order.sortedBy { o -> lines.indexOfFirst { o in it } })
        // Both posts are recorded, the first without its title.
        assertEquals(2, texts("Notifications  com.example.chat").size)
        assertTrue(texts("Power connected").isEmpty() && texts("Dinner at 8").isEmpty())
        // Hidden sensitive events show a placeholder until tapped.
        prefs { it.copy(hideRisky = true) }
        // With hideRisky on, the DNS name leaves the page and a placeholder takes its place.
        rule.waitUntil(5_000) { texts("example.com").isEmpty() }
        rule.onNodeWithText("DNS lookups  (hidden, tap to show)", substring = true).performScrollTo().performClick()
        shows("DNS lookups  example.com")
        // The DNS page shows the lookups alone.
        rule.onNodeWithText("DNS").performScrollTo().performClick()
        rule.waitUntil(5_000) { texts("Screen off").isEmpty() }
        // Only the one DNS line remains, so the other events are filtered off this page.
        assertEquals(1, texts("DNS lookups").size)
        main.close()
    }
}
