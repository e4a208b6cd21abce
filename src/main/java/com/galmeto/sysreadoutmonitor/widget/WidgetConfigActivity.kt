/*
 * Runs the configuration screen a launcher opens for a newly placed or edited widget of this app,
 * and reports the result back to the launcher. onCreate checks that the widget id belongs to one
 * of this app's providers, loads any stored prefs and a preview size, and only then sets the
 * Compose content. The screen edits a WidgetConfigState while PreviewData renders frames from the
 * PreviewInput pushed to it. Shizuku access is held while the chosen metrics or the open sheet
 * need it, and it is re-checked on each resume. save stores the prefs, returns RESULT_OK with the
 * id and closes.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.monitor.ShizukuState
import com.galmeto.sysreadoutmonitor.ui.Grants
import com.galmeto.sysreadoutmonitor.ui.specialAccessMissing
import com.galmeto.sysreadoutmonitor.ui.settings.LocalGrants
import com.galmeto.sysreadoutmonitor.ui.settings.Route
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsNavAction
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsTheme
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsViewModel
import com.galmeto.sysreadoutmonitor.ui.settings.AccessReader
import com.galmeto.sysreadoutmonitor.ui.settings.missing
import com.galmeto.sysreadoutmonitor.ui.widgetconfig.PreviewData
import com.galmeto.sysreadoutmonitor.ui.widgetconfig.PreviewInput
import com.galmeto.sysreadoutmonitor.ui.widgetconfig.ShizukuSheetState
import com.galmeto.sysreadoutmonitor.ui.widgetconfig.WidgetConfigScreen
import com.galmeto.sysreadoutmonitor.ui.widgetconfig.WidgetConfigState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * Per-widget configuration opened by the launcher after the user places a widget.
 *
 * It edits the widget's prefs next to a live preview; saving persists them and hands
 * the widget id back to the launcher.
 */
class WidgetConfigActivity : ComponentActivity() {

    private val vm by viewModels<SettingsViewModel>()
    /**
     * The onShizuku callback does nothing until onCreate has assigned config, because of the null-safe
     * call. The onChanged callback increments a counter that forces the grant rows to be re-read.
     */
    private val grants = Grants(this, onChanged = { vm._resumes.update { it + 1 } }, onShizuku = {
        config?.shizukuSheet = true
    })

    /**
     * Held as Compose state so that a config assigned later is visible to the composition.
     */
    private var config by mutableStateOf<WidgetConfigState?>(null)
    private var id = 0
    private var preview: PreviewData? = null
    /**
     * Set only after the provider check passes, so onResume and onDestroy skip their Shizuku work
     * for rejected ids.
     */
    private var ours = false

    // Whether Shizuku access is granted; null until first checked.
    private var shizukuAllowed by mutableStateOf<Boolean?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Set before any early finish, so a back press or a rejected id leaves the widget
        // unconfigured from the launcher's point of view.
        setResult(RESULT_CANCELED)

        // A missing extra becomes 0, which then fails the provider lookup below.
        id = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Only configure widgets whose provider belongs to this app.
        val info = runCatching { AppWidgetManager.getInstance(this).getAppWidgetInfo(id) }.getOrNull()
        val kind = if (info != null && info.provider.packageName == packageName) {
            // The kind is the key whose provider class name matches the widget's provider. An
            // unknown class gives null, and the activity closes.
            Widgets.providers.entries.firstOrNull { it.value.name == info.provider.className }?.key
        } else {
            null
        }
        if (kind == null) {
            finish()
            return
        }
        ours = true

        // Ignore touches while another window covers this one.
        window.decorView.filterTouchesWhenObscured = true
        val data = PreviewData(this)
        preview = data
        // The preview data is tied to this activity before any content exists.
        data.attach(this)

        val app = SrmApp.of(this)
        lifecycleScope.launch {
            val widgets = app.loadedWidgets()
            // Stored prefs are reused only when their kind still matches. Otherwise editing starts
            // from defaults for this kind.
            val start = widgets[id]?.takeIf { it.kind == kind } ?: WidgetPrefs(kind)
            // Read the widget's size off the main thread.
            val size = withContext(Dispatchers.IO) { Widgets.sizeDp(applicationContext, id) }
            val previewSize = size
                .takeIf { it.width > 0 && it.height > 0 }
                ?: run {
                    // No usable size reported: estimate it from the kind's default cell span.
                    val (cols, rows) = when (kind) {
                        WidgetKind.GAUGE -> 2 to 2
                        WidgetKind.DIGITS, WidgetKind.GRAPH -> 4 to 2
                    }
                    // Worked example: a 4 by 2 span gives 4*73-16 = 276 by 2*73-16 = 130 dp, and a
                    // 2 by 2 span gives 130 by 130.
                    SizeDp(cols.coerceAtLeast(1) * 73 - 16, rows.coerceAtLeast(1) * 73 - 16)
                }
            // The second argument is true when no prefs are stored yet for this id.
            val state = WidgetConfigState(kind, !widgets.containsKey(id), start)
            config = state
            // Content is set only after loading finishes, so the window stays empty until then.
            setContent {
                SettingsTheme {
                    CompositionLocalProvider(LocalGrants provides grants) {
                        Content(state, data, previewSize)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only for widgets that onCreate accepted.
        if (!ours) return
        // Bumps the resume counter that the grant rows below are keyed on.
        vm.resumed()
        // Re-check on return: access may have been granted meanwhile.
        checkShizuku()
    }

    override fun onDestroy() {
        // Release the Shizuku hold taken while configuring.
        if (ours) {
            vm.holdShizuku(false)
            // After releasing the hold, the preview gets whatever bridge value remains.
            preview?.shizuku = vm.bridge.value
        }
        super.onDestroy()
    }

    private fun checkShizuku() {
        lifecycleScope.launch {
            // The result is assigned back on the lifecycle scope after the blocking binder calls
            // finish on IO.
            shizukuAllowed = withContext(Dispatchers.IO) {
                try {
                    // pingBinder is checked first, so the version and permission calls run only
                    // when a binder answers.
                    Shizuku.pingBinder() && !Shizuku.isPreV11() &&
                        Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
                } catch (e: VirtualMachineError) {
                    // Fatal VM errors are rethrown rather than logged as a failed check.
                    throw e
                } catch (e: Throwable) {
                    // Any other failure counts as not allowed.
                    Log.w("Shizuku", "shizuku check failed: $e")
                    false
                }
            }
        }
    }

    /**
     * Persists the prefs, reports the widget id back to the launcher and refreshes the widgets.
     */
    internal fun save(data: WidgetPrefs) {
        val app = SrmApp.of(this)
        // Prefs are persisted before the result is set and the activity closes.
        app.updateWidgets { it.save(this, data) }
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // Launched in the app scope, not lifecycleScope, so the refresh is not cancelled when
        // finish destroys this activity.
        app.scope.launch { Widgets.refresh(applicationContext) }
        finish()
    }

    /** The stored widgets with this activity's widget set to [data]. */
    private fun Map<Int, WidgetPrefs>.save(owner: WidgetConfigActivity, data: WidgetPrefs) =
        this + (owner.id to data)

    @Composable
    private fun Content(
        state: WidgetConfigState,
        data: PreviewData,
        dp: SizeDp,
    ) {
        val context = LocalContext.current
        val settings by vm.prefs.collectAsState()
        val resumes by vm.resumes.collectAsState()
        val shizuku by vm.shizukuState.collectAsState()
        val frame by data.frame.collectAsState()
        // Grant rows are re-read each time the activity resumes.
        val grantRows = remember(resumes) { grants.rows() }

        // Keyed on the prefs value, so each edit sends a fresh input to the preview with the same
        // size.
        LaunchedEffect(state.prefs) {
            data.input.value = PreviewInput(Placed(id, state.prefs), dp)
        }
        // Shizuku is needed when any selected metric uses Shizuku access or the Shizuku sheet is
        // open.
        val needShizuku = WidgetDraw.of(state.prefs.metrics).any { it.access == Access.SHIZUKU } ||
            state.shizukuSheet
        LaunchedEffect(needShizuku) {
            // Re-runs only when the need changes. It takes or releases the hold, updates the
            // preview bridge and re-checks permission.
            vm.holdShizuku(needShizuku)
            preview?.shizuku = vm.bridge.value
            checkShizuku()
        }

        // Some states decide directly; the others fall back to the last permission check.
        val shizukuReady: Boolean? = when (shizuku) {
            // With no state yet, readiness falls back to the last permission check.
            null -> shizukuAllowed
            ShizukuState.READY -> true
            ShizukuState.OFF, ShizukuState.CONNECTING -> shizukuAllowed
            else -> false
        }
        // settings is null until the prefs load, so onConfirm saves nothing before then. The
        // interval falls back to 2 seconds.
        WidgetConfigScreen(
            state = state,
            preview = frame,
            size = dp,
            consentReady = settings != null,
            intervalSec = settings?.widgetIntervalSec ?: 2,
            resolveMissing = { missing(it, grantRows, shizukuReady) },
            onShizukuSheet = { show ->
                state.shizukuSheet = show
                if (show) checkShizuku()
            },
            shizukuSheet = ShizukuSheetState(shizuku, isSui = vm.bridge.value?.isSui == true,
                accessMissing = specialAccessMissing(grantRows)) {
                context.startActivity(AccessReader.intent(context, Route.ACCESS_SHIZUKU))
            },
            onConfirm = SettingsNavAction(state, this@WidgetConfigActivity, remember(settings) { mutableStateOf(settings) }, 3),
            onConsentAccepted = {
                vm.accept(Feature.WIDGETS)
                save(state.prefs)
            },
            save = { save(state.prefs) },
            back = { finish() }
        )
    }
}
