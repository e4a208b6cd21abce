/*
 * The journal's Shizuku sources: running services, processes, established TCP connections and
 * logcat errors. Each poll reads every switched-on source once through the bridge and records what
 * appeared or went since that source's previous reading; a source's first reading, and its first
 * after it was off, only sets the baseline. The caller polls once per refresh interval while the
 * Events page shows, holding the shared bridge, and one poll at a time.
 */
package com.galmeto.sysreadoutmonitor.monitor

import android.content.Context
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.ui.settings.JournalSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Polls the journal's Shizuku sources through [bridge]. */
class JournalPoller(context: Context, private val bridge: ShizukuBridge) {
    private val app = context.applicationContext

    /** Each source's last reading; a missing one makes the next reading the baseline. */
    private val last = HashMap<JournalSource?, Set<Any>>()
    private var logcatCmd = ""
    /** The names in the processes' last reading, by PID. */
    private var procNames = emptyMap<Int, String>()

    /** Reads the switched-on sources once and records the changes; nothing unless the bridge is ready. */
    suspend fun poll() {
        val p = SrmApp.of(app).prefs.value ?: return
        if (!bridge.ready) return
        changes(JournalSource.SERVICES, p.evServices) {
            bridge.exec("dumpsys activity services")?.takeIf { it.isNotBlank() }?.let(Parsers::services)
        }?.let { (started, stopped) ->
            started.forEach { record(JournalSource.SERVICES, "Service started: $it") }
            stopped.forEach { record(JournalSource.SERVICES, "Service stopped: $it") }
        }
        val before = procNames
        changes(JournalSource.PROCS, p.evProcs) {
            // toybox's NAME is the whole process name; procps has no NAME, so its comm stands in.
            bridge.exec("ps -A -o pid,ppid,name || ps -A -o pid,ppid,comm")?.let(::processes)
                ?.takeIf { it.isNotEmpty() }?.also { procNames = it }?.keys
        }?.let { (started, ended) ->
            started.forEach { record(JournalSource.PROCS, "Process started: ${procNames[it]} (pid $it)") }
            ended.forEach { record(JournalSource.PROCS, "Process ended: ${before[it]} (pid $it)") }
        }
        changes(JournalSource.CONNS, p.evConns) {
            val v4 = bridge.readFile("/proc/net/tcp") ?: return@changes null
            Parsers.connections(v4) + Parsers.connections(bridge.readFile("/proc/net/tcp6").orEmpty())
        }?.let { (opened, closed) ->
            val names = if (p.resolveHosts) resolve((opened + closed).map { it.remote }) else emptyMap()
            fun text(c: Connection): String {
                val host = Journal.nameOf(c.remote) ?: names[c.remote] ?: c.remote
                return "${app.packageManager.getNameForUid(c.uid) ?: "uid ${c.uid}"} → $host:${c.port}"
            }
            opened.forEach { record(JournalSource.CONNS, "Connected: ${text(it)}", sensitive = true) }
            closed.forEach { record(JournalSource.CONNS, "Disconnected: ${text(it)}", sensitive = true) }
        }
        val cmd = "logcat -d -v time *:${if (p.logcatWarnings) "W" else "E"}"
        if (cmd != logcatCmd) last.remove(null)
        logcatCmd = cmd
        changes(null, p.evLogcat) {
            bridge.exec(cmd)?.takeIf { it.isNotBlank() }?.let { Parsers.logLines(it).toSet() }
        }?.let { (lines, _) -> lines.forEach { record(null, it) } }
    }

    /**
     * What appeared and went since [source]'s last reading, taking [read] as the new one; null when
     * the source is off (its baseline is dropped), the read failed or this reading is the baseline.
     */
    private suspend fun <T : Any> changes(
        source: JournalSource?,
        on: Boolean,
        read: suspend () -> Set<T>?,
    ): Pair<List<T>, List<T>>? {
        if (!on) {
            last.remove(source)
            return null
        }
        val now = read() ?: return null
        @Suppress("UNCHECKED_CAST")
        return diff(last.put(source, now) as Set<T>?, now)
    }

    private fun record(source: JournalSource?, text: String, sensitive: Boolean = false) =
        Journal.record(app, source, text, sensitive)

    /** Reverse names of the addresses no DNS lookup named, through the shell service's local resolve. */
    private suspend fun resolve(addresses: List<String>): Map<String, String> {
        val unnamed = addresses.filter { Journal.nameOf(it) == null }.distinct()
        if (unnamed.isEmpty()) return emptyMap()
        val lines = withContext(Dispatchers.IO) { runCatching { DirectShell().resolve(unnamed.joinToString("\n")) } }
        return lines.getOrDefault("").lines().mapNotNull { line ->
            line.split('\t').takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }.toMap()
    }

    companion object {
        /**
         * A `ps` reading's processes by PID, less the poll's own: the reading's ps and the shell that
         * runs it, ps's parent, would start and end at every poll.
         */
        internal fun processes(ps: String): Map<Int, String> {
            val own = Parsers.processes(ps, "PPID").filterValues { it == "ps" }.keys
            return Parsers.processes(ps).filter { (pid, name) -> name != "ps" && pid !in own }
        }

        /** What is in [now] and not in [before], and what went from it; null when there is no [before]. */
        internal fun <T> diff(before: Set<T>?, now: Set<T>): Pair<List<T>, List<T>>? =
            before?.let { b -> now.filter { it !in b } to b.filter { it !in now } }
    }
}
