/*
 * Decides whether Shizuku is usable right now. Every failure except a VM error becomes false, with
 * a logged warning.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.pm.PackageManager
import android.util.Log
import rikka.shizuku.Shizuku

// True when Shizuku is running, is v11 or newer and has granted this app
// permission. Any failure other than a VM error counts as not allowed.
internal fun shizukuAllowedCheck(): Boolean = try {
    Shizuku.pingBinder() && !Shizuku.isPreV11() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
} catch (e: VirtualMachineError) {
    // Errors such as running out of memory are rethrown instead of being reported as not allowed.
    throw e
} catch (t: Throwable) {
    Log.w("Shizuku", "shizuku check failed: $t")
    false
}
