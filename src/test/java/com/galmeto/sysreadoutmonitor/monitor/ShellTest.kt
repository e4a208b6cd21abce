package com.galmeto.sysreadoutmonitor.monitor

import android.os.Binder
import android.os.Looper
import android.os.Parcel
import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.stubs.ShizukuServerStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/** The shell service and the Shizuku bridge, over the Shizuku server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {

    private lateinit var server: ShizukuServerStandIn

    @Before
    fun handIn() {
        server = ShizukuServerStandIn(ApplicationProvider.getApplicationContext<android.app.Application>().packageName).handIn()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() {
        server.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun directShellRunsReadsAndInterrupts() {
        val shell = DirectShell()
        // Only the first field is compared, because the file is read twice and could change
        // between the reads.
        assertEquals(File("/proc/loadavg").readText().substringBefore(' '), shell.readFile("/proc/loadavg")!!.substringBefore(' '))
        assertEquals("hi\n", shell.exec("echo hi", 5_000))
        // start returns an id at once; the command's output is then collected piece by piece
        // through read.
        val id = shell.start("echo one; sleep 30; echo two")
        var out = ""
        // Up to 50 reads, stopping once "one" has arrived.
        repeat(50) { if (!out.contains("one")) out += shell.read(id) }
        assertTrue(out, out.contains("one"))
        shell.interrupt(id, 2)
        var last = ""
        val until = System.currentTimeMillis() + 10_000
        // Reads until the exit marker appears, giving up after 10 seconds so a hung command cannot
        // stall the test.
        while (!last.startsWith("\u0000EXIT") && System.currentTimeMillis() < until) last = shell.read(id)
        assertTrue(last.startsWith("\u0000EXIT"))
        // "two" never printed, so the interrupt ended the command during its sleep.
        assertFalse(out.contains("two"))
        // a dropped command reads as already exited
        assertEquals("\u0000EXIT -1", shell.read(id))
    }

    @Test
    fun otherUidsAreRejected() {
        val shell = DirectShell()
        // Same interface token and transaction code in both calls, so only the calling uid
        // differs.
        val data = Parcel.obtain().apply { writeInterfaceToken("com.galmeto.sysreadoutmonitor.monitor.IShellService") }
        val reply = Parcel.obtain()
        // Makes the binder report a caller uid one above this process's own.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1)
        try {
            // The foreign uid's call is refused with false.
            assertFalse(shell.transact(Binder.FIRST_CALL_TRANSACTION + 4, data, reply, 0))
        } finally {
            // In finally so the fake calling uid cannot leak into later calls or tests.
            ShadowBinder.reset()
        }
        assertTrue(shell.transact(Binder.FIRST_CALL_TRANSACTION + 4, data, reply, 0))
    }

    @Test
    fun bridgeReachesReadyAndReadsThroughShizuku() = runBlocking {
        val bridge = ShizukuBridge(ApplicationProvider.getApplicationContext())
        val until = System.currentTimeMillis() + 10_000
        // Idles the main looper between checks so queued callbacks can move the bridge's state,
        // for up to 10 seconds.
        while (bridge.state.value != ShizukuState.READY && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue(bridge.ready)
        assertEquals(File("/proc/loadavg").readText().substringBefore(' '), bridge.readFile("/proc/loadavg")!!.substringBefore(' '))
        // The command runs as the same user as the JVM running the test.
        assertEquals(System.getProperty("user.name"), bridge.exec("id -un")!!.trim())
        server.stop()
        shadowOf(Looper.getMainLooper()).idle()
        // After the server stops, refresh and a short wait plus idle let the bridge notice the
        // loss.
        bridge.refresh()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(ShizukuState.READY, bridge.state.value)
        // Once the bridge is no longer ready, reads give null instead of throwing.
        assertEquals(null, bridge.readFile("/proc/loadavg"))
        bridge.close()
    }

    @Test
    fun dnsQueriesAreAnsweredToTheirSender() {
        // A packet whose last 12 bytes, 0 to 11, are the payload that dnsPayload should return.
        val query = byteArrayOf(0x45, 0, 0, 40, 0, 0, 0, 0, 64, 17, 0, 0, 10, 111, 22, 1, 10, 111, 22, 2,
            0x30, 0x39, 0, 53, 0, 20, 0, 0) + ByteArray(12) { it.toByte() }
        val payload = DnsLog.dnsPayload(query)!!
        assertEquals(12, payload.size)
        val reply = DnsLog.dnsReply(query, payload)
        // source and destination swap: from port 53 back to the asking port
        assertEquals(53, (reply[20].toInt() and 0xff) * 256 + (reply[21].toInt() and 0xff))
        assertEquals(0x3039, (reply[22].toInt() and 0xff) * 256 + (reply[23].toInt() and 0xff))
        // Cut to 20 bytes, the packet has no room for a payload, so dnsPayload gives null.
        assertEquals(null, DnsLog.dnsPayload(query.copyOf(20)))
    }
}
