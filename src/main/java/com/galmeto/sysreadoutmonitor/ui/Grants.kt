/*
 * Sends each access request either to the matching system settings screen or to an in-app runtime
 * permission prompt, and builds the grant table as rows. The three result launchers are registered
 * in the constructor, so a Grants must be created while the activity is being set up, before it
 * starts. Prompt results come back through onChanged, onNotificationsAnswered or onDnsMonitor so
 * the caller can re-read state. A set shared by all instances records which items were already
 * requested, and rows() and runtime() use it to tell a refused-for-good permission from one never
 * asked.
 */
package com.galmeto.sysreadoutmonitor.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState

import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.monitor.NotifListener
import com.galmeto.sysreadoutmonitor.ui.settings.AccessItem
import com.galmeto.sysreadoutmonitor.ui.settings.AccessReader
import com.galmeto.sysreadoutmonitor.ui.settings.AccessRow
import com.galmeto.sysreadoutmonitor.ui.settings.Route
import com.galmeto.sysreadoutmonitor.ui.settings.produceShizukuAllowed

/** Opens the system screens and permission prompts that grant each access. */
class Grants(
  private val activity: ComponentActivity,
  private val onChanged: () -> Unit,
  private val onShizuku: () -> Unit = Shizuku::requestPermission,
  private val onDnsMonitor: (optIn: Boolean) -> Unit = {},
  private val onNotificationsAnswered: (granted: Boolean) -> Unit = { onChanged() },
) {
  // Every multi-permission answer, granted or denied, only calls onChanged so the caller re-reads
  // the state.
  private val permissions = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onChanged() }
  private val notificationPermission = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    onNotificationsAnswered(granted)
  }

  // Being in the companion object, the set outlives a Grants rebuilt for a recreated activity and
  // lasts for the life of the process.
  companion object {
    /** Items a request was already launched for, shared by every instance. */
    private val asked = HashSet<AccessItem>()

    /** Whether Shizuku is usable now, checked again when [key] changes; null until known. */
    @Composable
    fun rememberShizukuAllowed(key: Int): Boolean? =
      produceState<Boolean?>(null, key) { produceShizukuAllowed() }.value
  }

  // VPN consent result: accepted opts into the DNS monitor.
  private val vpnConsent = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
    if (res.resultCode == Activity.RESULT_OK) onDnsMonitor(true) else onChanged()
  }

  // Other Access values go to the first AccessItem whose access matches; an Access with no such
  // item does nothing.
  fun grant(access: Access) {
    when (access) {
      Access.DEVICE_OWNER -> Unit // no in-app flow
      Access.SHIZUKU -> onShizuku()
      else -> AccessItem.entries.firstOrNull { it.access == access }?.let(::grant)
    }
  }

  /**
   * One entry per [AccessItem]: system surfaces open the exact screen (detail where the OS
   * has one), runtime items request in-context.
   */
  fun grant(item: AccessItem) {
    when (item) {
      AccessItem.USAGE_ACCESS -> open(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
      AccessItem.NOTIFICATION_LISTENER -> {
        // The flattened package/class form is what the listener detail screen's extra takes.
        val cn = ComponentName(activity, NotifListener::class.java).flattenToString()
        // The per-listener detail screen exists only from Android 11, so older versions, or a
        // device with no handler for it, fall back to the general listener list.
        if (
          Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
          !open(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
              .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, cn),
          )
        ) {
          open(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
      }
      AccessItem.POST_NOTIFICATIONS ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) runtime(item)
        else appNotificationSettings()
      else -> runtime(item)
    }
  }

  /** Asks for POST_NOTIFICATIONS; the answer goes to onNotificationsAnswered. */
  fun askNotificationPermission() {
    // Below Android 13 this permission does not exist, so the callback gets true at once and no
    // prompt is shown.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      onNotificationsAnswered(true)
      return
    }
    // Recorded before the launch so rows() can later mark a denied answer as permanent.
    asked += AccessItem.POST_NOTIFICATIONS
    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
  }

  /** The OS page holding this app's notification channels and the global master switch. */
  fun appNotificationSettings() {
    open(
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName),
    )
  }

  /** One channel's detail page (importance, sound, vibration, lock-screen). */
  fun channelSettings(channelId: String) {
    val opened = open(
      Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        .putExtra(Settings.EXTRA_CHANNEL_ID, channelId),
    )
    // If no screen handles the channel page, the app-level notification page opens instead.
    if (!opened) appNotificationSettings()
  }

  /** True when the screen opened. */
  fun open(intent: Intent) = try {
    activity.startActivity(intent)
    true
  } catch (e: ActivityNotFoundException) {
    false
  }

  private fun appSettings() {
    open(
      Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", activity.packageName, null),
      ),
    )
  }

  /**
   * One row per [AccessItem] with its grant state and whether only the settings page
   * can still grant it.
   */
  fun rows(): List<AccessRow> {
    val latched = asked.toSet()
    val rows = AccessItem.entries.map { item ->
      val granted = AccessReader.granted(activity, item)
      // The rationale is read at build time, not stored.
      val reachable = (item.access?.isRuntime() == true ||
        (item == AccessItem.POST_NOTIFICATIONS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) &&
        item in latched && !granted && !item.can(activity)
      // A row is permanent only for a runtime item that was already asked in this process, is
      // still denied, and whose can(activity) returns false. For example, a denied item that was
      // never asked stays non-permanent.
      AccessRow(item, granted, permanent = reachable)
    }
    // Pre-13 there is no prompt: the OS switch is the only lever.
    return rows.map { row ->
      if (
        row.item == AccessItem.POST_NOTIFICATIONS &&
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !row.granted
      ) {
        // Below Android 13 an ungranted notification row is always permanent, because only the OS
        // switch can grant it.
        row.copy(permanent = true)
      } else {
        row
      }
    }
  }

  fun runtime(item: AccessItem) {
    // Items with no runtime permission, and notifications below Android 13, produce an empty list,
    // so the call returns without doing anything.
    val names = if (item == AccessItem.POST_NOTIFICATIONS) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        listOf(Manifest.permission.POST_NOTIFICATIONS)
      } else {
        emptyList()
      }
    } else {
      item.access?.takeIf { it.isRuntime() }?.permissions.orEmpty()
    }
    if (names.isEmpty()) return
    val granted = AccessReader.granted(activity, item)
    // No rationale for any permission after an earlier request means the prompt is suppressed.
    val permanent = names.none { activity.shouldShowRequestPermissionRationale(it) }
    // A never-asked permission also shows no rationale, so checking asked keeps the first tap on
    // the prompt. Once an item was asked, is still denied and has no rationale for any of its
    // names, the app details page opens instead.
    if (item in asked && !granted && permanent) return appSettings()
    asked += item
    permissions.launch(names.toTypedArray())
  }

  /** Shizuku is set up on its own screen, opened through [onOpen]; any other access is granted here. */
  fun requestFor(access: Access, onOpen: (Route) -> Unit) {
    if (access == Access.SHIZUKU) onOpen(Route.ACCESS_SHIZUKU) else grant(access)
  }

  /** The permanent readout's channel page by default. */
  fun openChannelSettings(channelId: String = "widgets") = channelSettings(channelId)

  fun openNotificationSettings() = appNotificationSettings()

  fun openNotificationListener() = grant(AccessItem.NOTIFICATION_LISTENER)

  fun openBatteryOptimization() {
    open(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
  }

  /** The app's details page, where any permission can be taken back. */
  fun openSystemSettings() = appSettings()

  /**
   * The DNS monitor switch: off at once; on after the VPN consent, which is asked first when
   * Android has not given it yet (a refusal only re-reads the state).
   */
  fun toggleDnsVpn(on: Boolean) {
    if (!on) return onDnsMonitor(false)
    val consent = VpnService.prepare(activity)
    if (consent == null) onDnsMonitor(true) else vpnConsent.launch(consent)
  }
}
