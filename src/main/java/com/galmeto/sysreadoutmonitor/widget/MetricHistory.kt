/*
 * Keeps the readings the graphs draw: per metric a ring of the last 512 samples in memory, and a
 * ring of one value a minute for the last day, stored as files/history/<metric id>.bin in the
 * layout MinuteRing.read reads (int 0x53524D48 "SRMH", int 1440, long last minute, 1440 floats,
 * big-endian, NaN where a minute has no sample). record only changes memory; save writes each
 * changed ring to <id>.tmp and renames it over <id>.bin, so a reader never sees half a file. The
 * widget configuration preview keeps its own history over the same files and never saves.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Arrays

/** Recent and per-minute history of the metrics, loaded from and saved to [dir]. */
class MetricHistory(private val dir: File) {

    // Recent samples per metric: elapsedRealtime ms and value.
    val recent = HashMap<Metric, RecentRing>()

    // Per-minute rings loaded so far.
    private val minutes = HashMap<Metric, MinuteRing>()

    // Rings changed since the last save.
    private val dirty = HashSet<Metric>()

    /** Adds the non-null, non-NaN [values] taken at [wallMs] (wall clock) and [elapsedMs]. */
    @Synchronized
    fun record(wallMs: Long, elapsedMs: Long, values: Map<Metric, Double?>) {
        val minute = Math.floorDiv(wallMs, 60_000L)
        for ((m, v) in values) {
            if (v == null || v.isNaN()) continue
            val f = v.toFloat()
            val r = recent.getOrPut(m) { RecentRing() }
            // Full ring: overwrite the oldest entry and move the start past it.
            val idx = if (r.size < 512) (r.start + r.size++) % 512 else r.start.also { r.start = (r.start + 1) % 512 }
            r.times[idx] = elapsedMs
            r.values[idx] = f
            put(ring(m), minute, f)
            dirty += m
        }
    }

    /** Merges [f] into [minute] of [ring]: a running mean within the minute, NaN for skipped ones. */
    private fun put(ring: MinuteRing, minute: Long, f: Float) {
        val slot = Math.floorMod(minute, 1440L).toInt()
        when {
            ring.last >= 0 && minute == ring.last -> if (ring.values[slot].isNaN()) {
                ring.values[slot] = f
                ring.count = 1
            } else {
                ring.count = ring.count.coerceAtLeast(1) + 1
                ring.values[slot] += (f - ring.values[slot]) / ring.count
            }
            ring.last >= 0 && minute > ring.last && minute - ring.last < 1440 -> {
                // Minutes between the last sample and this one had none.
                for (k in ring.last + 1 until minute) ring.values[Math.floorMod(k, 1440L).toInt()] = Float.NaN
                ring.values[slot] = f
                ring.last = minute
                ring.count = 1
            }
            // The clock moved back less than a day: fill that older minute if it is empty.
            ring.last >= 0 && minute < ring.last && ring.last - minute < 1440 ->
                if (ring.values[slot].isNaN()) ring.values[slot] = f
            else -> {
                // A new ring, a day or more without samples, or the clock moved far back.
                Arrays.fill(ring.values, Float.NaN)
                ring.values[slot] = f
                ring.last = minute
                ring.count = 1
            }
        }
    }

    /** The per-minute ring of [m], loaded from its file on first use (empty when there is none). */
    @Synchronized
    fun ring(m: Metric): MinuteRing = minutes.getOrPut(m) {
        val ring = MinuteRing()
        val f = File(dir, "${m.id}.bin")
        if (f.isFile && f.name !in Widgets.unreadableFiles) {
            try {
                BufferedInputStream(FileInputStream(f)).use { ring.read(it) }
            } catch (e: IOException) {
                Log.w("SRM", "history ${f.name} unreadable", e)
            }
            if (ring.count == 0) Widgets.unreadableFiles += f.name
        }
        ring
    }

    /** Writes every ring changed since the last save; returns false when a write failed. */
    @Synchronized
    fun save(): Boolean {
        var ok = true
        for (m in dirty.toList()) {
            val ring = minutes[m] ?: continue
            if (ring.last < 0) continue
            val bytes = ByteArrayOutputStream(5776).also { b ->
                DataOutputStream(b).run {
                    writeInt(0x53524D48)
                    writeInt(1440)
                    writeLong(ring.last)
                    ring.values.forEach(::writeFloat)
                    flush()
                }
            }.toByteArray()
            val name = "${m.id}.bin"
            val hash = bytes.contentHashCode()
            if (Widgets.savedHashes[name] == hash && File(dir, name).isFile) {
                dirty -= m
                continue
            }
            try {
                dir.mkdirs()
                val tmp = File(dir, "${m.id}.tmp")
                BufferedOutputStream(tmp.outputStream()).use { it.write(bytes) }
                val bin = File(dir, name)
                if (!tmp.renameTo(bin)) {
                    bin.delete()
                    if (!tmp.renameTo(bin)) throw IOException("can't rename ${tmp.name}")
                }
                Widgets.savedHashes[name] = hash
                Widgets.unreadableFiles -= name
                dirty -= m
            } catch (e: IOException) {
                Log.w("SRM", "history $name not saved", e)
                ok = false
            }
        }
        return ok
    }

    /** Forgets every sample in memory; the files are deleted by the caller. */
    @Synchronized
    fun clear() {
        recent.clear()
        for (ring in minutes.values) {
            Arrays.fill(ring.values, Float.NaN)
            ring.last = -1
            ring.count = 0
        }
        dirty.clear()
    }
}
