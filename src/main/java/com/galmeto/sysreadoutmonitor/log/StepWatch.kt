/*
 * Follows the step counter sensor while switched on and turns its running total (steps since the
 * last reboot) into steps today. The day's baseline is kept in shared preferences, so it survives
 * a restart of the app; a counter that went backwards (a reboot) carries the steps counted so far
 * into the new baseline.
 */
package com.galmeto.sysreadoutmonitor.log

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.time.LocalDate

/** Steps today from the step counter. */
class StepWatch(context: Context) : SensorEventListener {

    private val sm = context.getSystemService(SensorManager::class.java)
    private val store = context.applicationContext.getSharedPreferences("steps", Context.MODE_PRIVATE)

    /** The step counter, null on devices without one. */
    val sensor: Sensor? = sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    /** The last total the sensor reported, null before its first event. */
    @Volatile
    var count: Float? = null
        private set

    private var listening = false

    /** Registers the listener when [on], unregisters it otherwise; repeated calls do nothing. */
    @Synchronized
    fun update(on: Boolean) {
        if (on == listening || sensor == null || sm == null) return
        listening = on
        if (on) sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        else sm.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        event.values.firstOrNull()?.let { count = it }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /** Steps since the first reading of today, from the sensor's running [total]; null if negative. */
    @Synchronized
    fun today(total: Float): Float? {
        if (total < 0f) return null
        val day = LocalDate.now().toEpochDay()
        var base = store.getFloat("base", total)
        var carried = store.getFloat("carried", 0f)
        val last = store.getFloat("last", total)
        if (store.getLong("day", -1L) != day) {
            base = total
            carried = 0f
        } else if (total < last) {
            // The counter restarted (a reboot): keep what was counted before it.
            carried += last - base
            base = total
        }
        store.edit().putLong("day", day).putFloat("base", base).putFloat("carried", carried)
            .putFloat("last", total).apply()
        return carried + total - base
    }
}
