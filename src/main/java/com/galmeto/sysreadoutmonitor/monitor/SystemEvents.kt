/*
 * The journal's broadcast sources: the plain system broadcasts an app may still receive at run time
 * (power, battery, airplane mode, time zone; package installs, updates and removals; screen on and
 * off), each recorded under its journal source. SrmApp registers it once when the app starts.
 */
package com.galmeto.sysreadoutmonitor.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.galmeto.sysreadoutmonitor.ui.settings.JournalSource

/** Records system, app and screen broadcasts in the journal. */
class SystemEvents : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pkg = intent.data?.schemeSpecificPart
        val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
        val (source, text) = when (intent.action) {
            Intent.ACTION_POWER_CONNECTED -> JournalSource.SYSTEM to "Power connected"
            Intent.ACTION_POWER_DISCONNECTED -> JournalSource.SYSTEM to "Power disconnected"
            Intent.ACTION_BATTERY_LOW -> JournalSource.SYSTEM to "Battery low"
            Intent.ACTION_BATTERY_OKAY -> JournalSource.SYSTEM to "Battery okay"
            Intent.ACTION_AIRPLANE_MODE_CHANGED ->
                JournalSource.SYSTEM to "Airplane mode " + if (intent.getBooleanExtra("state", false)) "on" else "off"
            Intent.ACTION_TIMEZONE_CHANGED -> {
                val zone = intent.getStringExtra(Intent.EXTRA_TIMEZONE)
                JournalSource.SYSTEM to if (zone == null) "Time zone changed" else "Time zone changed to $zone"
            }
            // An update also sends removed and added with EXTRA_REPLACING; replaced stands for it.
            Intent.ACTION_PACKAGE_ADDED -> if (replacing) return else JournalSource.APPS to "Installed: $pkg"
            Intent.ACTION_PACKAGE_REPLACED -> JournalSource.APPS to "Updated: $pkg"
            Intent.ACTION_PACKAGE_REMOVED -> if (replacing) return else JournalSource.APPS to "Removed: $pkg"
            Intent.ACTION_SCREEN_ON -> JournalSource.SCREEN to "Screen on"
            Intent.ACTION_SCREEN_OFF -> JournalSource.SCREEN to "Screen off"
            else -> return
        }
        Journal.record(context, source, text, sensitive = false)
    }

    companion object {
        /** Registers one receiver for all of them, for the life of the app process. */
        fun register(context: Context) {
            val receiver = SystemEvents()
            val system = IntentFilter().apply {
                listOf(
                    Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_BATTERY_LOW,
                    Intent.ACTION_BATTERY_OKAY, Intent.ACTION_AIRPLANE_MODE_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                    Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
                ).forEach(::addAction)
            }
            // Package broadcasts carry a package: URI, so they match only a filter with that scheme.
            val packages = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addDataScheme("package")
            }
            for (filter in listOf(system, packages)) {
                ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        }
    }
}
