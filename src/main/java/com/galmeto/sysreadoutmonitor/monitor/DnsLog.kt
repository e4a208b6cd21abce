/*
 * The DNS monitor: a local VPN whose tun routes only one private address, set as the phone's DNS
 * server. Each lookup that reaches it goes on unchanged, through a protect()ed UDP socket (so it
 * leaves outside the VPN), to the DNS server of the network that was active at start, and the answer
 * is written back into the tun. Nothing else is routed or sent anywhere.
 * Each query's name goes to the journal with the asking app, and the journal remembers it for the
 * addresses of its answer.
 */
package com.galmeto.sysreadoutmonitor.monitor

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Process
import android.system.OsConstants
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.ui.settings.JournalSource
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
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

    /** Reads packets off the tun until it closes; each DNS query goes to the journal and on through the pool. */
    internal fun relay(fd: ParcelFileDescriptor, upstream: InetAddress) {
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        val packet = ByteArray(32767)
        while (true) {
            val n = runCatching { input.read(packet) }.getOrDefault(-1)
            if (n < 0) break
            val query = packet.copyOf(n)
            val payload = dnsPayload(query) ?: continue
            val name = dnsName(payload)
            if (name != null && SrmApp.of(this).prefs.value?.evDns == true) {
                Journal.record(this, JournalSource.DNS, asker(query)?.let { "$name ($it)" } ?: name, sensitive = true)
            }
            pool.execute { forward(query, payload, name, upstream, output) }
        }
        shutdown()
    }

    /** Sends the query upstream and writes the answer back; the answer's addresses are remembered as [name]. */
    private fun forward(query: ByteArray, payload: ByteArray, name: String?, upstream: InetAddress, output: OutputStream) {
        runCatching {
            DatagramSocket().use { s ->
                protect(s)
                s.soTimeout = 5_000
                s.send(DatagramPacket(payload, payload.size, upstream, 53))
                val answer = DatagramPacket(ByteArray(65_507), 65_507)
                s.receive(answer)
                val data = answer.data.copyOf(answer.length)
                if (name != null) dnsAddresses(data).forEach { Journal.remember(it, name) }
                val reply = dnsReply(query, data)
                synchronized(output) { output.write(reply) }
            }
        }
    }

    /** The package of the app that sent [query], where Android tells it. */
    private fun asker(query: ByteArray): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val ihl = (query[0].toInt() and 0xf) * 4
        val local = InetSocketAddress(InetAddress.getByAddress(query.copyOfRange(12, 16)), u16(query, ihl))
        val remote = InetSocketAddress(InetAddress.getByAddress(query.copyOfRange(16, 20)), u16(query, ihl + 2))
        val uid = runCatching {
            val cm = getSystemService(ConnectivityManager::class.java)!!
            cm.getConnectionOwnerUid(OsConstants.IPPROTO_UDP, local, remote)
        }.getOrDefault(Process.INVALID_UID)
        return if (uid == Process.INVALID_UID) null else packageManager.getNameForUid(uid)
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

        /** The name and the offset after it of the DNS name at [at] in [m], following compression pointers. */
        private fun readName(m: ByteArray, at: Int): Pair<String, Int> {
            val labels = ArrayList<String>()
            var i = at
            var end = -1
            var jumps = 0
            while (true) {
                val len = m[i].toInt() and 0xff
                if (len == 0) break
                if (len and 0xc0 == 0xc0) {
                    check(++jumps < 32) // a pointer loop
                    if (end < 0) end = i + 2
                    i = (len and 0x3f shl 8) or (m[i + 1].toInt() and 0xff)
                } else {
                    labels += String(m, i + 1, len, Charsets.US_ASCII)
                    i += 1 + len
                }
            }
            return labels.joinToString(".") to if (end < 0) i + 1 else end
        }

        /** The name the DNS message [m] asks about first, or null. */
        internal fun dnsName(m: ByteArray): String? =
            runCatching { if (u16(m, 4) == 0) null else readName(m, 12).first.ifEmpty { null } }.getOrNull()

        /** The A and AAAA addresses among the answers of the DNS message [m], as text. */
        internal fun dnsAddresses(m: ByteArray): List<String> = runCatching {
            var at = 12
            repeat(u16(m, 4)) { at = readName(m, at).second + 4 }
            val out = ArrayList<String>()
            repeat(u16(m, 6)) {
                at = readName(m, at).second
                val type = u16(m, at)
                val size = u16(m, at + 8)
                if ((type == 1 && size == 4) || (type == 28 && size == 16)) {
                    out += InetAddress.getByAddress(m.copyOfRange(at + 10, at + 10 + size)).hostAddress!!
                }
                at += 10 + size
            }
            out
        }.getOrDefault(emptyList())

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
