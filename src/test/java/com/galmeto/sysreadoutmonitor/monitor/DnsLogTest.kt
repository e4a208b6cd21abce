package com.galmeto.sysreadoutmonitor.monitor

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** An IPv4 UDP packet from 10.0.0.5:40000 to 10.111.222.2:[port] carrying [payload]. */
internal fun udp(port: Int, payload: ByteArray, protocol: Int = 17): ByteArray {
    val p = ByteArray(28 + payload.size)
    p[0] = 0x45
    p[9] = protocol.toByte()
    byteArrayOf(10, 0, 0, 5).copyInto(p, 12)
    byteArrayOf(10, 111, 222.toByte(), 2).copyInto(p, 16)
    fun put16(at: Int, v: Int) { p[at] = (v ushr 8).toByte(); p[at + 1] = v.toByte() }
    put16(2, p.size); put16(20, 40000); put16(22, port); put16(24, 8 + payload.size)
    payload.copyInto(p, 28)
    return p
}

/** The DNS monitor's packet rules: only IPv4 UDP to port 53 is taken, and the answer goes back to the asker. */
class DnsLogTest {

    @Test
    fun takesOnlyDnsQueriesAndAnswersTheAsker() {
        val query = byteArrayOf(0x12, 0x34, 1, 0)
        assertArrayEquals(query, DnsLog.dnsPayload(udp(53, query)))
        assertNull(DnsLog.dnsPayload(udp(443, query)))
        assertNull(DnsLog.dnsPayload(udp(53, query, protocol = 6)))
        assertNull(DnsLog.dnsPayload(udp(53, query).copyOf(20)))

        val answer = byteArrayOf(0x12, 0x34, 0x81.toByte(), 0x80.toByte(), 9)
        val reply = DnsLog.dnsReply(udp(53, query), answer)
        assertArrayEquals(udp(53, query).copyOfRange(16, 20), reply.copyOfRange(12, 16))
        assertArrayEquals(byteArrayOf(10, 0, 0, 5), reply.copyOfRange(16, 20))
        assertArrayEquals(byteArrayOf(0, 53, 0x9c.toByte(), 0x40), reply.copyOfRange(20, 24))
        assertArrayEquals(answer, reply.copyOfRange(28, reply.size))
        // The IPv4 header checksum: the header's 16-bit words add up to 0xffff.
        var sum = 0
        for (i in 0 until 20 step 2) sum += (reply[i].toInt() and 0xff shl 8) or (reply[i + 1].toInt() and 0xff)
        while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
        assertEquals(0xffff, sum)
    }
}
