/*
 * Feeds fixed text and bytes to the journal's pure parsing functions and checks the exact results.
 * It covers ps output in two header layouts, dumpsys service records, /proc/net/tcp and tcp6 rows,
 * logcat lines, DNS names and answer addresses, and the poll diff. exampleQuery is internal so
 * EventJournalTest can write the same query into its tun file.
 */
package com.galmeto.sysreadoutmonitor.monitor

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Each Int is truncated to a byte, so values above 127 such as 0xc0 can be written as plain
 * numbers.
 */
private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

/**
 * Length-prefixed labels ending in a zero byte, then the four bytes after the name.
 */
private val question = bytes(7) + "example".toByteArray() + bytes(3) + "com".toByteArray() + bytes(0, 0, 1, 0, 1)

/** A DNS message asking for the A record of example.com. */
internal val exampleQuery = bytes(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + question

/** The journal's rules: its parsers of ps, dumpsys, /proc/net and logcat, DNS names and answers, and the poll diff. */
class JournalRulesTest {

    @Test
    fun parsesProcessesServicesConnectionsAndLogcat() {
        val toybox = """
            USER           PID  PPID     VSZ    RSS WCHAN            ADDR S NAME
            root             1     0 10904376 10052 0                   0 S init
            u0_a123       4321   612 15123456 98765 0                   0 S com.example.app
        """.trimIndent()
        // Rows are keyed by the PID column, with the last column as the name.
        assertEquals(mapOf(1 to "init", 4321 to "com.example.app"), Parsers.processes(toybox))
        val procps = "    PID TTY          TIME CMD\n   2001 pts/0    00:00:00 bash\n   2042 pts/0    00:00:00 ps\n"
        // The same function must also handle this shorter header layout and give the same kind of
        // pid-to-name map.
        assertEquals(mapOf(2001 to "bash", 2042 to "ps"), Parsers.processes(procps))

        val dumpsys = """
            ACTIVITY MANAGER SERVICES (dumpsys activity services)
              User 0 active services:
              * ServiceRecord{5f1e2d3 u0 com.example.app/.SyncService}
                intent={cmp=com.example.app/.SyncService}
              * ServiceRecord{a1b2c3d u0 com.android.systemui/.ImageWallpaper}
        """.trimIndent()
        val services = setOf("com.example.app/.SyncService", "com.android.systemui/.ImageWallpaper")
        // Only the ServiceRecord lines count; the intent line beneath one adds nothing.
        assertEquals(services, Parsers.services(dumpsys))

        val head = "  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n"
        val tcp = head +
            "   0: 0100007F:13AD 00000000:0000 0A 00000000:00000000 00:00000000 00000000  1000        0 12345 1\n" +
            "   1: 0B02A8C0:9C40 22D8B85D:01BB 01 00000000:00000000 00:00000000 00000000 10123        0 23456 1\n"
        // The first row, with an all-zero remote address and port, gives no connection; the second
        // gives its remote address, remote port and uid.
        assertEquals(setOf(Connection("93.184.216.34", 443, 10123)), Parsers.connections(tcp))
        val tcp6 = head + "   0: 0000000000000000FFFF00000B02A8C0:A000 B80D0120000000000000000001000000:0050 01 " +
            "00000000:00000000 00:00000000 00000000 10124        0 34567 1\n"
        // The expected value goes through InetAddress, so the parser's IPv6 text must match Java's
        // hostAddress form.
        val v6 = InetAddress.getByName("2001:db8::1").hostAddress!!
        assertEquals(setOf(Connection(v6, 80, 10124)), Parsers.connections(tcp6))

        val logcat = "--------- beginning of crash\n01-20 12:34:56.789 E/Tag( 1234): boom\n"
        // The "beginning of" separator line is dropped and the log line is kept whole.
        assertEquals(listOf("01-20 12:34:56.789 E/Tag( 1234): boom"), Parsers.logLines(logcat))
    }

    @Test
    fun readsDnsQueryNamesAndAnswerAddresses() {
        val query = exampleQuery
        // One A record whose name points back at the question's (offset 12).
        val record = bytes(0xc0, 12, 0, 1, 0, 1, 0, 0, 0x0e, 0x10, 0, 4, 93, 184, 216, 34)
        // The answer repeats the query's header fields around one answer record.
        val answer = bytes(0x12, 0x34, 0x81, 0x80, 0, 1, 0, 1, 0, 0, 0, 0) + question + record
        assertEquals("example.com", DnsLog.dnsName(query))
        // A query carries no answer records, so it yields an empty list, not null.
        assertEquals(emptyList<String>(), DnsLog.dnsAddresses(query))
        assertEquals(listOf("93.184.216.34"), DnsLog.dnsAddresses(answer))
        // Cut to 14 bytes, the name never ends, so dnsName gives null rather than throwing.
        assertNull(DnsLog.dnsName(query.copyOf(14)))
    }

    @Test
    fun diffOfTwoPollsGivesWhatAppearedAndWhatWentByPidLessThePollsOwnProcesses() {
        // Builds ps output with a PID, PPID, NAME header and one row per argument.
        fun ps(vararg rows: String) = "  PID  PPID NAME\n" + rows.joinToString("\n")
        val first = JournalPoller.processes(
            ps("1 0 init", "300 1 sleep", "17768 2 kworker/0:3-events", "500 400 sh", "501 500 ps"),
        )
        // With no earlier poll there is nothing to compare, so the result is null and no event is
        // made.
        assertNull(JournalPoller.diff(null, first.keys))
        // A kernel thread renamed under its pid, and this poll's new sh and ps, are no event.
        val second = JournalPoller.processes(
            ps("1 0 init", "17768 2 kworker/0:3-mm_percpu_wq", "510 400 sh", "511 510 ps", "600 1 bash"),
        )
        // The pair is (appeared, gone): 600 is new and 300 has gone. Because diff is given only
        // pid sets, leaving out 500, 501, 510 and 511, the sh and ps each poll starts, shows they
        // never reach it as keys, and 17768 is unchanged as a pid.
        assertEquals(listOf(600) to listOf(300), JournalPoller.diff(first.keys, second.keys))
    }
}
