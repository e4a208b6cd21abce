/*
 * Turns settings routes and features into intents and back, and checks whether each access item is
 * granted. intent puts the route path and the lowercased feature name into both an srm-settings
 * URI and extras. parse and byPath turn a raw path back into a Route, and feature does the same
 * for a name. pendingIntent wraps intent with its parent task stack.
 */
@file:JvmName("AccessReader")

package com.galmeto.sysreadoutmonitor.ui.settings

import android.app.Activity
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process

import androidx.core.app.NotificationManagerCompat

import com.galmeto.sysreadoutmonitor.data.Feature

import java.util.Locale

object AccessReader {
/**
 * Matches the path exactly, with no trimming or case folding, so parse normalizes first; returns
 * null when no route matches.
 */
fun byPath(path: String): Route? = Route.entries.firstOrNull { it.path == path }

/** Resolves a feature by its enum name, ignoring case and surrounding whitespace. */
fun feature(name: String?): Feature? =
    Feature.entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) }

fun granted(act: Activity, item: AccessItem): Boolean = when (item) {
    AccessItem.USAGE_ACCESS -> {
        val ops = act.getSystemService(AppOpsManager::class.java)!!
        // Q and later use unsafeCheckOpNoThrow and older versions use checkOpNoThrow, both for
        // this app's uid and package.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), act.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), act.packageName)
        }
        // Only MODE_ALLOWED counts, so default or ignored modes report not granted.
        mode == AppOpsManager.MODE_ALLOWED
    }
    AccessItem.NOTIFICATION_LISTENER ->
        NotificationManagerCompat.getEnabledListenerPackages(act)
            .contains(act.packageName)
    AccessItem.POST_NOTIFICATIONS ->
        NotificationManagerCompat.from(act).areNotificationsEnabled()
    else -> item.access?.runtimeGranted(act) ?: true
}

fun intent(context: Context, route: Route = Route.ROOT, feature: Feature? = null): Intent {
    // Lowercased with the root locale so the query does not vary with device language; a null
    // feature gives an empty query.
    val query = feature?.let { "?feature=" + it.name.lowercase(Locale.ROOT) } ?: ""
    val path = route.path
    val intent: Intent = Intent(context, SettingsActivity::class.java)
        .setData(Uri.parse("srm-settings://open/$path$query"))
        .putExtra("com.galmeto.sysreadoutmonitor.SETTINGS_ROUTE", path)
    if (feature != null) {
        intent.putExtra("com.galmeto.sysreadoutmonitor.FEATURE", feature.name.lowercase(Locale.ROOT))
    }
    return intent
}

/** Maps a raw route path (at most 64 chars, slashes and whitespace trimmed) to a route, falling back to the root. */
fun parse(raw: String?): Route =
    raw?.takeIf { it.length <= 64 }
        ?.trim()
        ?.trim('/')
        ?.lowercase(Locale.ROOT)
        ?.let { byPath(it) }
        ?: Route.ROOT

/**
 * FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same requestCode,
 * and the parent stack supplies Back navigation.
 */
fun pendingIntent(context: Context, requestCode: Int, route: Route, feature: Feature?): PendingIntent =
    TaskStackBuilder.create(context)
        .addNextIntentWithParentStack(intent(context, route, feature))
        .getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
