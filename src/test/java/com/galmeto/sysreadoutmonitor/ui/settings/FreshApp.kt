package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import kotlinx.coroutines.runBlocking

/**
 * This test's application with default settings. Two things outlive a Robolectric test in the same
 * JVM: the settings DataStore (its delegate keeps the first instance) and the view-model factory
 * singleton (it keeps the first test's application, which AndroidViewModel.getApplication would
 * then return). Both are reset here.
 */
fun freshApp(): SrmApp {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    val app = ApplicationProvider.getApplicationContext<SrmApp>()
    runBlocking {
        app.updatePrefs { MonitorPrefs() }
        app.updateWidgets { emptyMap() }
        app.loadedPrefs()
        app.loadedWidgets()
    }
    return app
}
