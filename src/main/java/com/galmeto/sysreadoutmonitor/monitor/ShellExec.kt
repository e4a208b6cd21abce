/*
 * One-shot work for the shell service: a command whose output is read within a time budget, and a
 * batch of reverse lookups bounded by one shared budget.
 */
package com.galmeto.sysreadoutmonitor.monitor

import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object ShellExec {
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "shell-exec").apply { isDaemon = true }
    }
    private const val RESOLVE_MS = 3_000L

    /**
     * Runs [command] through [launcher] and returns its output; "" when it cannot start or does not
     * finish within [timeoutMs]. The process is always destroyed.
     */
    fun run(command: String, timeoutMs: Long, launcher: (String) -> Process): String {
        val p = runCatching { launcher(command) }.getOrNull() ?: return ""
        val out = pool.submit<String> { p.inputStream.bufferedReader().use { it.readText() } }
        return try {
            out.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            ""
        } finally {
            p.destroy()
            out.cancel(true)
        }
    }

    /** Reverse names of [ips]; addresses without a name, or not answered in time, are left out. */
    fun resolve(ips: List<String>): Map<String, String> {
        val lookups = ips.distinct().associateWith { ip ->
            pool.submit<String?> { InetAddress.getByName(ip).canonicalHostName.takeIf { it != ip } }
        }
        val deadline = System.nanoTime() + RESOLVE_MS * 1_000_000L
        val names = LinkedHashMap<String, String>()
        for ((ip, f) in lookups) {
            val left = (deadline - System.nanoTime()).coerceAtLeast(0)
            runCatching { f.get(left, TimeUnit.NANOSECONDS) }.getOrNull()?.let { names[ip] = it }
            f.cancel(true)
        }
        return names
    }
}
