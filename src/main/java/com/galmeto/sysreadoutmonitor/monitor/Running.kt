/*
 * One async command of the shell service. The script runs in a session of its own (setsid), whose
 * first output line is its pid, which is also its process-group id: signals go to the whole group.
 * A reader thread gathers the rest of stdout and stderr until read() takes it.
 */
package com.galmeto.sysreadoutmonitor.monitor

/** A running script; [signalGroup] sends a signal name to a process group. */
class Running(
    script: String,
    launcher: (String) -> Process,
    private val signalGroup: (pgid: Int, signal: String) -> Unit,
) {
    private val lock = Object()
    private val buf = StringBuilder()
    private var done = false
    @Volatile private var pgid = 0
    private val process: Process? = runCatching {
        launcher("exec setsid sh -c " + quote("echo \$\$; exec 2>&1; $script"))
    }.getOrNull()

    init {
        val p = process
        if (p == null) done = true
        else Thread({ pump(p) }, "shell-running").apply { isDaemon = true }.start()
    }

    private fun pump(p: Process) {
        val chars = CharArray(4096)
        val head = StringBuilder()
        runCatching {
            p.inputStream.reader().use { r ->
                while (true) {
                    val n = r.read(chars)
                    if (n < 0) break
                    var from = 0
                    if (pgid == 0) {
                        // The first line is the group id; what follows it is output.
                        val nl = (0 until n).firstOrNull { chars[it] == '\n' }
                        head.append(chars, 0, nl ?: n)
                        if (nl == null) continue
                        pgid = head.toString().trim().toIntOrNull() ?: -1
                        from = nl + 1
                    }
                    synchronized(lock) { buf.append(chars, from, n - from); lock.notifyAll() }
                }
            }
        }
        synchronized(lock) { done = true; lock.notifyAll() }
    }

    /**
     * Output gathered since the last read ("" when none came within a short wait), or
     * "\u0000EXIT <code>" once the command has ended and everything was read.
     */
    fun read(): String {
        synchronized(lock) {
            if (buf.isEmpty() && !done) lock.wait(POLL_MS)
            if (buf.isNotEmpty()) return buf.toString().also { buf.setLength(0) }
            if (!done) return ""
        }
        val code = process?.let { runCatching { it.waitFor() }.getOrNull() } ?: -1
        return "\u0000EXIT $code"
    }

    /** Signals the group ([signal] null: TERM, then the process is destroyed). */
    fun interrupt(signal: Int?) {
        val g = pgid
        if (g > 0) signalGroup(g, signal?.let(::name) ?: "TERM")
        if (signal == null) process?.destroy()
    }

    private companion object {
        const val POLL_MS = 250L
        fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"
        fun name(signal: Int) = when (signal) {
            1 -> "HUP"
            2 -> "INT"
            3 -> "QUIT"
            9 -> "KILL"
            15 -> "TERM"
            else -> signal.toString()
        }
    }
}
