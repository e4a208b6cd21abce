/*
 * What a reading or an event source needs beyond normal permissions. The ordinals are load-bearing:
 * settings texts pick their wording by ordinal (1 usage access, 2 Shizuku, 7 physical activity).
 * tag completes "Needs ...".
 */
package com.galmeto.sysreadoutmonitor.log

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

enum class Access(val tag: String, val permissions: List<String> = emptyList()) {
    NONE("nothing"),
    USAGE("usage access"),
    SHIZUKU("Shizuku"),
    NOTIFICATIONS("notification access"),
    DEVICE_OWNER("device owner"),
    LOCATION("the location permission", listOf(Manifest.permission.ACCESS_FINE_LOCATION)),
    PHONE("the phone permission", listOf(Manifest.permission.READ_PHONE_STATE)),
    ACTIVITY(
        "the physical activity permission",
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) listOf(Manifest.permission.ACTIVITY_RECOGNITION) else emptyList(),
    );

    /** Granted by an in-app permission prompt. */
    fun isRuntime(): Boolean = permissions.isNotEmpty()

    /** Every runtime permission is granted; true for accesses that have none. */
    fun runtimeGranted(context: Context): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
