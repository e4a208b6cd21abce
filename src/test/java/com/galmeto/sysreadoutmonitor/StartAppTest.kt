/*
 * Launches each activity with ActivityScenario, waits until its Compose tree shows more than two
 * texts, then collects every Text value from the unmerged semantics tree. It prints them, saves a
 * PNG of the decor view and closes the scenario before the next launch. The assertions check only
 * a heading prefix on the launcher and two titles in settings. NATIVE graphics mode draws real
 * pixels, so the screenshot is not blank.
 */
package com.galmeto.sysreadoutmonitor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsActivity
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the launcher activity and the settings activity in
 * Robolectric, prints the texts each shows and saves a screenshot of each under target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launcherAndSettingsStart() {
        val main = show(MainActivity::class.java, "main")
        assertTrue(main.toString(), main.any { it.startsWith("SYSTEM READOUT MONITOR") })
        val settings = show(SettingsActivity::class.java, "settings")
        assertTrue(settings.toString(), "Settings" in settings && "Pages and display" in settings)
    }

    private fun <A : Activity> show(activity: Class<A>, name: String): List<String> {
        val scenario = ActivityScenario.launch(activity)
        // More than two texts means the first real frame has composed; after ten seconds the wait
        // fails the test.
        rule.waitUntil(10_000) { texts().size > 2 }
        rule.waitForIdle()
        val texts = texts()
        println("== $name: ${activity.simpleName}")
        texts.forEach { println("  $it") }
        scenario.onActivity { screenshot(it, File("target/screenshots/$name.png")) }
        scenario.close()
        return texts
    }

    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            // The unmerged tree keeps each Text node separate, and one node may carry several
            // strings.
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        // Before any composition exists, fetchSemanticsNode throws; the empty list returned then
        // lets waitUntil keep polling.
        runCatching { walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()) }
        return out
    }

    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        // createBitmap rejects a zero width or height, which a view that has not been laid out
        // would report.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the test's working directory, and mkdirs creates
        // target/screenshots on the first run.
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.absolutePath}")
    }
}
