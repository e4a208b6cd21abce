/*
 * Parsers for the text the readers fetch over Shizuku: per-core tick counters from /proc/stat and
 * the current temperatures from `dumpsys thermalservice`. Lines they do not understand are skipped.
 */
package com.galmeto.sysreadoutmonitor.monitor

/** Text parsers for /proc and dumpsys output. */
object Parsers {

    // "cpu3 4705 356 584 3699 23 23 0 0 0 0": the per-core lines, not the "cpu " total.
    private val CPU_LINE = Regex("""^cpu(\d+)\s+(.*)$""")

    // Temperature{mValue=41.5, mType=0, mName=CPU0, mStatus=0}
    private val TEMPERATURE = Regex("""Temperature\{mValue=([-0-9.eE]+),\s*mType=-?\d+,\s*mName=([^,}]+)""")

    /**
     * Per-core ticks by core number. Total is user+nice+system+idle+iowait+irq+softirq+steal;
     * busy is that less idle and iowait.
     */
    fun cpuTicks(raw: String): Map<Int, CoreTicks> {
        val out = LinkedHashMap<Int, CoreTicks>()
        raw.lineSequence().forEach { line ->
            val match = CPU_LINE.find(line.trim()) ?: return@forEach
            val f = match.groupValues[2].trim().split(Regex("\\s+")).mapNotNull { it.toLongOrNull() }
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
}
