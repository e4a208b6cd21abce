/*
 * The DNS monitor: a local VPN whose tun routes only one private address, set as the phone's DNS
 * server. Each lookup that reaches it goes on unchanged, through a protect()ed UDP socket (so it
 * leaves outside the VPN), to the DNS server of the network that was active at start, and the answer
 * is written back into the tun. Nothing else is routed or sent anywhere.
 */
package com.galmeto.sysreadoutmonitor.monitor

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DnsLog : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "dns-forward").apply { isDaemon = true }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown()
            stopSelf()
            return START_NOT_STICKY
        }
        if (tun == null) establish()
        return START_STICKY
    }

    /** Opens the tun, once the real DNS server is known; stops when either fails. */
    private fun establish() {
        // Read before the VPN exists, so the active network is the real one.
        val cm = getSystemService(ConnectivityManager::class.java)
        val upstream = runCatching { cm?.getLinkProperties(cm.activeNetwork)?.dnsServers }.getOrNull()
            ?.firstOrNull { it is Inet4Address }
        val fd = upstream?.let {
            runCatching {
                Builder().setSession("DNS monitor")
                    .addAddress(TUN_ADDRESS, 32)
                    .addDnsServer(DNS_ADDRESS)
                    .addRoute(DNS_ADDRESS, 32)
                    .setBlocking(true)
                    .establish()
            }.getOrNull()
        }
        if (fd == null) return stopSelf()
        tun = fd
        _running.value = true
        Thread({ relay(fd, upstream) }, "dns-tun").apply { isDaemon = true }.start()
    }

    /** Reads packets off the tun until it closes; each DNS query is forwarded on the pool. */
    private fun relay(fd: ParcelFileDescriptor, upstream: InetAddress) {
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        val packet = ByteArray(32767)
        while (true) {
            val n = runCatching { input.read(packet) }.getOrDefault(-1)
            if (n < 0) break
            val query = packet.copyOf(n)
            val payload = dnsPayload(query) ?: continue
            pool.execute { forward(query, payload, upstream, output) }
        }
        shutdown()
    }

    private fun forward(query: ByteArray, payload: ByteArray, upstream: InetAddress, output: OutputStream) {
        runCatching {
            DatagramSocket().use { s ->
                protect(s)
                s.soTimeout = 5_000
                s.send(DatagramPacket(payload, payload.size, upstream, 53))
                val answer = DatagramPacket(ByteArray(65_507), 65_507)
                s.receive(answer)
                val reply = dnsReply(query, answer.data.copyOf(answer.length))
                synchronized(output) { output.write(reply) }
            }
        }
    }

    private fun shutdown() {
        synchronized(this) {
            runCatching { tun?.close() }
            tun = null
        }
        _running.value = false
    }

    override fun onRevoke() {
        shutdown()
        super.onRevoke()
    }

    override fun onDestroy() {
        shutdown()
        pool.shutdownNow()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_STOP = "com.galmeto.sysreadoutmonitor.DNS_STOP"
        private const val TUN_ADDRESS = "10.111.222.1"
        private const val DNS_ADDRESS = "10.111.222.2"
        private val _running = MutableStateFlow(false)

        /** True while the tun is up. */
        val running: StateFlow<Boolean> = _running

        fun start(c: Context) { c.startService(Intent(c, DnsLog::class.java)) }

        fun stop(c: Context) { c.startService(Intent(c, DnsLog::class.java).setAction(ACTION_STOP)) }

        private fun u16(p: ByteArray, at: Int) = (p[at].toInt() and 0xff shl 8) or (p[at + 1].toInt() and 0xff)

        private fun put16(p: ByteArray, at: Int, v: Int) {
            p[at] = (v ushr 8).toByte()
            p[at + 1] = v.toByte()
        }

        /** The DNS message of an IPv4 UDP packet to port 53, else null. */
        internal fun dnsPayload(p: ByteArray): ByteArray? {
            if (p.size < 28 || p[0].toInt() ushr 4 and 0xf != 4 || p[9].toInt() != 17) return null
            val ihl = (p[0].toInt() and 0xf) * 4
            if (p.size < ihl + 8 || u16(p, ihl + 2) != 53) return null
            val end = minOf(p.size, ihl + u16(p, ihl + 4))
            return if (end > ihl + 8) p.copyOfRange(ihl + 8, end) else null
        }

        /** The IPv4 UDP packet that answers [query] with the DNS message [payload]. */
        internal fun dnsReply(query: ByteArray, payload: ByteArray): ByteArray {
            val ihl = (query[0].toInt() and 0xf) * 4
            val out = ByteArray(28 + payload.size)
            out[0] = 0x45
            put16(out, 2, out.size)
            out[8] = 64 // TTL
            out[9] = 17 // UDP
            query.copyInto(out, 12, 16, 20) // from the address the query went to
            query.copyInto(out, 16, 12, 16) // back to its sender
            var sum = 0
            for (i in 0 until 20 step 2) sum += u16(out, i)
            while (sum ushr 16 != 0) sum = (sum and 0xffff) + (sum ushr 16)
            put16(out, 10, sum.inv() and 0xffff)
            put16(out, 20, u16(query, ihl + 2))
            put16(out, 22, u16(query, ihl))
            put16(out, 24, 8 + payload.size) // UDP checksum 0: none, allowed on IPv4
            payload.copyInto(out, 28)
            return out
        }
    }
}
