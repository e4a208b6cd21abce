/*
 * The Shizuku step Settings can take from a single tap, and the test for the setup's last step.
 */
package com.galmeto.sysreadoutmonitor.ui

import android.content.pm.PackageManager
import com.galmeto.sysreadoutmonitor.ui.settings.AccessItem
import com.galmeto.sysreadoutmonitor.ui.settings.AccessRow
import rikka.shizuku.Shizuku as ShizukuApi

object Shizuku {
    private const val REQUEST_CODE = 1

    /**
     * Asks the running Shizuku (version 11 or newer) for this app's permission when that is the
     * next step; otherwise does nothing. The answer reaches ShizukuBridge's listener.
     */
    fun requestPermission() {
        runCatching {
            if (ShizukuApi.pingBinder() && !ShizukuApi.isPreV11() &&
                ShizukuApi.checkSelfPermission() != PackageManager.PERMISSION_GRANTED
            ) {
                ShizukuApi.requestPermission(REQUEST_CODE)
            }
        }
    }
}

/** Usage access or notification access is not granted: the step Shizuku can take for the user. */
fun specialAccessMissing(rows: List<AccessRow>): Boolean = rows.any {
    !it.granted && (it.item == AccessItem.USAGE_ACCESS || it.item == AccessItem.NOTIFICATION_LISTENER)
}
