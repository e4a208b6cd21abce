/*
 * The application: owns the settings store and the app-wide scope, exposes the settings and the
 * widget prefs as state, and shares one Shizuku bridge among everything that needs it. Writes run
 * one after another in the order they were asked for, and loadedPrefs, loadedWidgets and sync wait
 * for the writes asked before them, so a sync right after an update sees that update.
 */
package com.galmeto.sysreadoutmonitor

import android.app.Application
import android.content.Context
import android.content.Intent
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.data.SettingsStore
import com.galmeto.sysreadoutmonitor.monitor.ShizukuBridge
import com.galmeto.sysreadoutmonitor.monitor.SystemEvents
import com.galmeto.sysreadoutmonitor.widget.WidgetDraw
import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs
import com.galmeto.sysreadoutmonitor.widget.WidgetService
import com.galmeto.sysreadoutmonitor.widget.Widgets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SrmApp : Application() {

    /** Not Main: it renders widgets and makes binder calls. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val store by lazy { SettingsStore(this) }

    /** A fair lock: writes and the reads that follow them take it in call order. */
    private val writes = Mutex()

    /** Null until the store was read once. */
    val prefs: StateFlow<MonitorPrefs?> by lazy { store.prefs.stateIn(scope, SharingStarted.Eagerly, null) }

    val widgets: StateFlow<Map<Int, WidgetPrefs>?> by lazy { store.widgets.stateIn(scope, SharingStarted.Eagerly, null) }

    /** When the app was first installed, in wall-clock ms. */
    val installedAt: Long
        get() = runCatching { packageManager.getPackageInfo(packageName, 0).firstInstallTime }.getOrDefault(0L)

    private var shizukuRefs = 0
    private var shizuku: ShizukuBridge? = null

    override fun onCreate() {
        super.onCreate()
        prefs
        widgets
        SystemEvents.register(this)
    }

    fun updatePrefs(transform: (MonitorPrefs) -> MonitorPrefs) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { writes.withLock { firstRead(); store.update(transform) } }
    }

    fun updateWidgets(transform: (Map<Int, WidgetPrefs>) -> Map<Int, WidgetPrefs>) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { writes.withLock { firstRead(); store.updateWidgets(transform) } }
    }

    /**
     * Waits until prefs and widgets have read the store once: a DataStore flow that starts reading
     * while a write runs can miss that write and keep the old value until the next one.
     */
    private suspend fun firstRead() {
        prefs.first { it != null }
        widgets.first { it != null }
    }

    /** The stored settings, after every write asked for before this call. */
    suspend fun loadedPrefs(): MonitorPrefs = writes.withLock { store.prefs.first() }

    suspend fun loadedWidgets(): Map<Int, WidgetPrefs> = writes.withLock { store.widgets.first() }

    /** Starts, stops or redraws so that the service matches the stored settings. */
    suspend fun sync() {
        val p = loadedPrefs()
        if (p.serviceWanted && WidgetService.instance == null) WidgetDraw.start(this)
        else if (!p.serviceWanted && WidgetService.instance != null) stopService(Intent(this, WidgetService::class.java))
        else Widgets.refresh(this)
    }

    /** The shared bridge; each call must be paired with one releaseShizuku. */
    @Synchronized
    fun acquireShizuku(): ShizukuBridge {
        shizukuRefs++
        return shizuku ?: ShizukuBridge(this).also { shizuku = it }
    }

    @Synchronized
    fun releaseShizuku() {
        if (shizukuRefs == 0) return
        if (--shizukuRefs == 0) {
            shizuku?.close()
            shizuku = null
        }
    }

    companion object {
        fun of(context: Context): SrmApp = context.applicationContext as SrmApp
    }
}
