package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.shadows.ShadowSystemClock

/**
 * This test's application with default settings. Two things outlive a Robolectric test in the same
 * JVM: the settings DataStore (its delegate keeps the first instance) and the view-model factory
 * singleton (it keeps the first test's application, which AndroidViewModel.getApplication would
 * then return). Both are reset here, and the app's state flows are awaited. Robolectric also
 * restarts SystemClock for every test while Widgets keeps the time of its last redraw, so the clock
 * is moved past it.
 */
fun freshApp(): SrmApp {
    ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()))
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    val app = ApplicationProvider.getApplicationContext<SrmApp>()
    runBlocking {
        app.updatePrefs { MonitorPrefs() }
        app.updateWidgets { emptyMap() }
        val prefs = app.loadedPrefs()
        val widgets = app.loadedWidgets()
        // The screens read the app's state, which may still hold the last test's settings.
        withTimeout(5_000) { app.prefs.first { it == prefs }; app.widgets.first { it == widgets } }
    }
    return app
}
