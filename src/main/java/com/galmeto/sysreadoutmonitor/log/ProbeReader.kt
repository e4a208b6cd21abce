/*
 * Reads what any app may read about the hardware: the current and maximum clock of each CPU core
 * from /sys (cpufreq), and free and total bytes of a file system. Unreadable entries give null.
 */
package com.galmeto.sysreadoutmonitor.log

import android.content.Context
import android.os.StatFs
import java.io.File

/** Per-core clocks and storage figures. */
class ProbeReader(@Suppress("unused") private val context: Context) {

    private val cpuDir = File("/sys/devices/system/cpu")

    // The maximum clocks never change while the device runs, so they are read once.
    private val maxClocks: List<Long?> by lazy { cores().map { read(it, "cpuinfo_max_freq") } }

    /** Core directories cpu0, cpu1, ... in order. */
    private fun cores(): List<File> =
        (cpuDir.listFiles { f -> f.name.matches(Regex("cpu\\d+")) } ?: emptyArray())
            .sortedBy { it.name.removePrefix("cpu").toInt() }

    private fun read(core: File, name: String): Long? =
        runCatching { File(core, "cpufreq/$name").readText().trim().toLong() }.getOrNull()

    /** Current clock of each core in kHz; null for an offline or unreadable core. */
    fun coreClocks(): List<Long?> = cores().map { read(it, "scaling_cur_freq") }

    /** Maximum clock of each core in kHz; null when unknown. */
    fun coreMaxClocks(): List<Long?> = maxClocks

    /** (free, total) bytes of the file system holding [dir]; (0, 0) when it can't be read. */
    fun storageBytes(dir: File): Pair<Long, Long> =
        runCatching { StatFs(dir.path).let { it.availableBytes to it.totalBytes } }.getOrDefault(0L to 0L)
}
