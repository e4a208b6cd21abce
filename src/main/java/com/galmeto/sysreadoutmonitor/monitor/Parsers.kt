/*
 * Parsers for the text the readers fetch over Shizuku: per-core tick counters from /proc/stat and
 * the current temperatures from `dumpsys thermalservice`. Lines they do not understand are skipped.
 * For the journal: running services, the process list, established TCP connections and logcat lines.
 */
package com.galmeto.sysreadoutmonitor.monitor

import java.net.InetAddress

/** Text parsers for /proc and dumpsys output. */
object Parsers {

    // "cpu3 4705 356 584 3699 23 23 0 0 0 0": the per-core lines, not the "cpu " total.
    private val CPU_LINE = Regex("""^cpu(\d+)\s+(.*)$""")

    // Temperature{mValue=41.5, mType=0, mName=CPU0, mStatus=0}
    private val TEMPERATURE = Regex("""Temperature\{mValue=([-0-9.eE]+),\s*mType=-?\d+,\s*mName=([^,}]+)""")

    // "* ServiceRecord{5f1e2d3 u0 com.example/.SyncService}"
    private val SERVICE_RECORD = Regex("""ServiceRecord\{\S+ u\d+ ([^\s}]+)\}""")

    private val SPACES = Regex("\\s+")

    /**
     * Per-core ticks by core number. Total is user+nice+system+idle+iowait+irq+softirq+steal;
     * busy is that less idle and iowait.
     */
    fun cpuTicks(raw: String): Map<Int, CoreTicks> {
        val out = LinkedHashMap<Int, CoreTicks>()
        raw.lineSequence().forEach { line ->
            val match = CPU_LINE.find(line.trim()) ?: return@forEach
            val f = match.groupValues[2].trim().split(SPACES).mapNotNull { it.toLongOrNull() }
            if (f.size < 4) return@forEach
            val total = f.take(8).sum()
            val idle = f[3] + (f.getOrNull(4) ?: 0L)
            out[match.groupValues[1].toInt()] = CoreTicks(total, total - idle)
        }
        return out
    }

    /**
     * Sensor name to °C from `dumpsys thermalservice`: the "Current temperatures from HAL" block
     * when present (the cached block may be stale), otherwise every temperature line. Values
     * outside -50..200 °C are dropped as sensor placeholders.
     */
    fun temperatures(dumpsys: String): Map<String, Float> {
        val hal = dumpsys.substringAfter("Current temperatures from HAL", "")
            .substringBefore("Current cooling devices")
        val text = hal.ifBlank { dumpsys }
        val out = LinkedHashMap<String, Float>()
        TEMPERATURE.findAll(text).forEach { m ->
            val v = m.groupValues[1].toFloatOrNull() ?: return@forEach
            if (v.isNaN() || v < -50f || v > 200f) return@forEach
            out[m.groupValues[2].trim()] = v
        }
        return out
    }

    /** The components ("pkg/.Svc") of the services `dumpsys activity services` lists. */
    fun services(dumpsys: String): Set<String> = SERVICE_RECORD.findAll(dumpsys).map { it.groupValues[1] }.toSet()

    /**
     * Process name by PID from `ps` output. The PID column is found from the header and the name is the
     * last column, so toybox's `USER PID PPID VSZ RSS WCHAN ADDR S NAME` and procps' `PID TTY TIME CMD` both work.
     * With [key] "PPID" the names are by parent PID, where a parent's last listed child wins.
     */
    fun processes(ps: String, key: String = "PID"): Map<Int, String> {
        val rows = ps.lines().filter { it.isNotBlank() }.map { it.trim().split(SPACES) }
        val pid = rows.firstOrNull()?.indexOf(key) ?: -1
        if (pid < 0) return emptyMap()
        val out = LinkedHashMap<Int, String>()
        rows.drop(1).forEach { f -> f.getOrNull(pid)?.toIntOrNull()?.let { out[it] = f.last() } }
        return out
    }

    /** The established connections (st 01) in /proc/net/tcp or /proc/net/tcp6. */
    fun connections(table: String): Set<Connection> = table.lines().drop(1).mapNotNull { line ->
        val f = line.trim().split(SPACES)
        if (f.size < 8 || f[3] != "01") return@mapNotNull null
        val (hex, port) = f[2].split(':')
        runCatching { Connection(procAddress(hex), port.toInt(16), f[7].toInt()) }.getOrNull()
    }.toSet()

    /** A /proc/net address as text: 4 or 16 bytes, each 32-bit word in the host's (little-endian) order. */
    private fun procAddress(hex: String): String {
        val bytes = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        for (w in bytes.indices step 4) bytes.reverse(w, w + 4)
        return InetAddress.getByAddress(bytes).hostAddress!!
    }

    /** The log lines of `logcat -d` output, without its "--------- beginning of" buffer marks. */
    fun logLines(logcat: String): List<String> =
        logcat.lines().filter { it.isNotBlank() && !it.startsWith("---------") }
}
