package com.galmeto.sysreadoutmonitor.ui.settings

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.monitor.ShizukuBridge
import com.galmeto.sysreadoutmonitor.monitor.ShizukuState
import com.galmeto.sysreadoutmonitor.stubs.ShizukuServerStandIn
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku

/** The Permissions screen and the Shizuku setup screen, as a user taps through them. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * A plain Application; freshApp is not called in these tests.
     */
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var server: ShizukuServerStandIn? = null

    @After
    fun stop() {
        server?.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits for idle so the first composition is done before any node is queried.
     */
    private fun open(route: Route) = ActivityScenario.launch<SettingsActivity>(AccessReader.intent(app, route))
        .also { rule.waitForIdle() }

    /**
     * Sets the usage-stats op mode for this app's uid and package. Moving it from MODE_IGNORED to
     * MODE_ALLOWED raises the count from 1 to 2 of 4.
     */
    private fun usage(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, mode)

    /**
     * index picks among nodes with the same text, for example the second Allow row.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /** Runs the main looper until [done], for up to 10 s. */
    private fun until(done: () -> Boolean) {
        // Uses a wall-clock deadline, because idling the looper does not advance real time. The
        // sleep gives background work time to post back.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * until returns quietly on timeout, so the assertion makes a missing text fail the test.
     */
    private fun until(shown: String) {
        until { rule.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(shown)[0].assertExists()
    }

    /**
     * Reads and consumes the next started activity. The !! fails the test if nothing was started.
     */
    private fun ActivityScenario<SettingsActivity>.started(): Intent {
        var intent: Intent? = null
        onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    @Test
    fun rowsOpenTheirScreenOrAsk() {
        usage(AppOpsManager.MODE_IGNORED)
        val s = open(Route.PERMISSIONS_GRANTS)
        // With usage access ignored, the summary reads 1 of 4.
        rule.onNodeWithText("1 of 4 allowed", substring = true).assertExists()
        click("Open settings")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, s.started().action)
        click("Allow") // notification access
        val listener = s.started()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, listener.action)
        assertEquals("com.sysreadoutmonitor.app/com.galmeto.sysreadoutmonitor.monitor.NotifListener",
            listener.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME))
        click("Allow", 1) // physical activity: asked at runtime, then refused for good
        s.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), asked.requestedPermissions.toList())
            // The denial is fed back by hand. After it, the same row opens the app details page
            // instead of asking again.
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.waitForIdle()
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null))
        click("Allow", 1)
        // filterEquals compares action, data, type, package, component and categories, but not
        // extras.
        assertTrue(details.filterEquals(s.started()))
        click("Take a permission back")
        assertTrue(details.filterEquals(s.started()))
        // usage access switched on in Android's settings shows on coming back
        usage(AppOpsManager.MODE_ALLOWED)
        // Dropping to CREATED and back to RESUMED replays onResume, where the screen rechecks the
        // grants.
        s.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("2 of 4 allowed", substring = true).assertExists()
        s.close()
    }

    @Test
    fun listenerAccessFallsBackToTheList() {
        // With checkActivities on, startActivity only succeeds for intents the package manager
        // resolves. Only the listener list is registered, so the per-listener screen cannot open.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Listeners" } })
        val s = open(Route.PERMISSIONS_GRANTS)
        click("Allow") // no per-listener screen on this device
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, s.started().action)
        s.close()
    }

    /** The stand-in server, noting each command it is asked to run. */
    private class Recording(private val standIn: ShizukuServerStandIn) : IShizukuService.Stub(), IShizukuService by standIn {
        val commands = ArrayList<String>()
        override fun asBinder() = this
        override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess =
            standIn.newProcess(cmd, env, dir).also { commands += cmd.last() }
    }

    @Test
    fun shizukuSetupGrantsAccess() {
        usage(AppOpsManager.MODE_IGNORED)
        server = ShizukuServerStandIn(app.packageName, allowed = false)
        val recording = Recording(server!!)
        // Hands the recording binder to the Shizuku client, as if the server had connected.
        Shizuku.onBinderReceived(recording, app.packageName)
        val s = open(Route.ROOT)
        click("Permissions and Shizuku")
        click("Shizuku setup on its own screen")
        until("Allow SR Monitor")
        click("Allow")
        until("Switch on")
        click("Switch on")
        // The Android user id is the uid divided by 100000; for example, uid 10123 gives user 0.
        val user = android.os.Process.myUid() / 100000
        val grants = listOf(
            "appops set --user $user ${app.packageName} GET_USAGE_STATS allow",
            "cmd notification allow_listener ${app.packageName}/com.galmeto.sysreadoutmonitor.monitor.NotifListener $user",
        )
        // Polls first and then asserts, so a timeout reports the recorded commands in the failure
        // message.
        until { recording.commands.containsAll(grants) }
        assertTrue(recording.commands.toString(), recording.commands.containsAll(grants))
        // back to the settings list: the session stays while the settings are up
        s.onActivity { it.onBackPressedDispatcher.onBackPressed(); it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Pages and display").assertExists()
        // After the two backs the Shizuku state is still READY while the activity lives.
        s.onActivity { assertEquals(ShizukuState.READY, it.vm.shizukuState.value) }
        s.close()
    }

    @Test
    fun shizukuStepsFollowTheState() {
        val s = open(Route.ACCESS_SHIZUKU)
        until("Get Shizuku")
        click("Get Shizuku")
        assertEquals(Uri.parse("https://shizuku.rikka.app/download/"), s.started().data)
        // installed meanwhile: the next resume finds it
        val launcher = ComponentName(ShizukuBridge.MANAGER, "${ShizukuBridge.MANAGER}.MainActivity")
        // Registers a launcher activity for the manager package, so Shizuku counts as installed.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        s.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        until("Open Shizuku")
        click("Open Shizuku")
        assertEquals(launcher, s.started().component)
        // a server older than version 11 asks for an update
        server = ShizukuServerStandIn(app.packageName, version = 10).handIn()
        until("Update Shizuku")
        s.close()
    }
}
