/*
 * Runs shell work in this process behind a binder that rejects callers with a different uid.
 * readFile bounds a cat child by one time budget, while exec and resolve hand off to ShellExec.
 * Async commands get a counter id from start, sit in a concurrent map, and are polled with read
 * until the exit marker drops them; interrupt and destroy forward to them.
 */
package com.galmeto.sysreadoutmonitor.monitor

import android.os.Binder
import android.os.Parcel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shell service running inside our own process: one-shot calls (exec, readFile, resolve)
 * plus id-tracked async commands ([start], [read], [interrupt]). Only callers running
 * under our own uid are accepted.
 */
class DirectShell : IShellService.Stub() {
    private val commands = ConcurrentHashMap<Int, Running>()
    private val ids = AtomicInteger()

    /**
     * Reads a file through `cat`, bounded to 2.5s. Returns null when the process can't be
     * started, the read fails or times out, or `cat` exits non-zero.
     */
    override fun readFile(path: String): String? {
        // A launch failure or a null process returns null before any reader task is submitted.
        val rp = runCatching { Spawner.start("cat", "--", path) }.getOrNull() ?: return null
        // Reading on a pool thread lets the call give up after the timeout even if cat blocks
        // without output.
        val out = readers.submit<String> { rp.inputStream.bufferedReader().use { it.readText() } }
        // Close the child's stdin, then bound both the read and the exit wait on one shared
        // budget; every exit path destroys the process.
        return try {
            runCatching { rp.outputStream.close() }
            val deadline = System.nanoTime() + READ_TIMEOUT_MS * 1_000_000L
            val text = out.get(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // Time already spent reading is taken off the exit wait: a read done at 1800 ms leaves
            // about 700 ms, and an overrun clamps to 0.
            val left = deadline - System.nanoTime()
            text.takeIf { rp.waitFor(if (left < 0) 0 else left, TimeUnit.NANOSECONDS) && rp.exitValue() == 0 }
        } catch (_: Exception) {
            null // timeout or stream error
        } finally {
            rp.destroy()
            // Frees the reader thread if the output never reached EOF.
            out.cancel(true)
        }
    }

    /** Synchronous one-shot exec via ShellExec.run. */
    override fun exec(command: String, timeoutMs: Long): String =
        ShellExec.run(command, timeoutMs) { Spawner.withStdinClosed(Spawner.start(it)!!) }

    /** Resolves the non-blank lines of [ips] in one batch. */
    override fun resolve(ips: String): String =
        ShellExec.resolve(ips.lines().filter { it.isNotBlank() })
            .entries.joinToString("\n") { (ip, name) -> "$ip\t$name" }

    /** Protocol version spoken by this service. */
    override fun protocol(): Int = 2

    // Only callers running under our own uid may transact.
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Returning false rejects the transaction without dispatching it to any method.
        if (Binder.getCallingUid() != android.os.Process.myUid()) return false
        return super.onTransact(code, data, reply, flags)
    }

    /**
     * Next output of command [id]. An exit marker ends the command and drops it; unknown ids
     * read as already exited.
     */
    override fun read(id: Int): String =
        commands[id]?.read()?.also { if (it.startsWith("\u0000EXIT ")) commands.remove(id) } ?: "\u0000EXIT -1"

    override fun start(script: String): Int {
        // The first id is 1; each start takes the next counter value, so concurrent starts get
        // distinct ids.
        val id = ids.incrementAndGet()
        // Interrupts of the command are delivered through signalGroup.
        commands[id] = Running(script, { Spawner.withStdinClosed(Spawner.start(it)!!) }, ::signalGroup)
        return id
    }

    override fun interrupt(id: Int, signal: Int) { commands[id]?.interrupt(signal) }

    override fun destroy() {
        // Interrupt every running command and forget it.
        for (c in commands.values) c.interrupt(null)
        commands.clear()
    }

    /** Sends [signal] to the process group [pgid]. */
    private fun signalGroup(pgid: Int, signal: String) {
        // The negative pid makes kill target the whole group, and -- keeps it from being read as
        // an option; pgid 1234 with INT gives kill -INT -- -1234. Failures are swallowed.
        runCatching { Spawner.start("kill", "-$signal", "--", "-$pgid")?.apply { waitFor(); destroy() } }
    }

    private companion object {
        /**
         * Daemon threads, created on demand, so a reader stuck on a never-ending stream cannot
         * keep the process alive.
         */
        val readers: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "direct-shell-read").apply { isDaemon = true }
        }
        // Budget for readFile's read and exit wait together.
        const val READ_TIMEOUT_MS = 2500L
    }
}
