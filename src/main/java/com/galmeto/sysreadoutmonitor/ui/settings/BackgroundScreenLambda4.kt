/*
 * Runs the click actions of the background settings screen. Each branch reaches the application
 * through the view model and then does one of four things: updates view-model state, clears widget
 * history, withdraws consent and starts a sync, or starts WidgetDraw.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.app.Application
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.data.Consent
import com.galmeto.sysreadoutmonitor.term.LineLambda0
import com.galmeto.sysreadoutmonitor.widget.Background
import com.galmeto.sysreadoutmonitor.widget.WidgetDraw
import com.galmeto.sysreadoutmonitor.widget.WidgetService
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// One class serves several click handlers of the screen, chosen by classId.
internal class BackgroundScreenLambda4(
    private val viewModel: SettingsViewModel,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                viewModel.update(LineLambda0(20))
            }
            1 -> {
                val app = viewModel.getApplication<Application>()
                // The pending-clear flag is set before either launch below, so it is already true
                // when the clear coroutine starts on whichever scope runs it.
                WidgetService.pendingClear.set(true)
                // Clear through the running service, or through the app scope when no service runs.
                val instance = WidgetService.instance
                val clear = if (instance != null) {
                    instance.scope.launch(block = WidgetService.ClearHistory(instance, null))
                } else {
                    SrmApp.of(app).scope.launch(block = Background.ClearHistory(app, null))
                }
                // _resumes is incremented once the clear has finished, so the screen reads the size
                // again after the files are gone; collectors see a new count for each request. A
                // service that stopped before its clear ran leaves it pending for the app scope.
                clear.invokeOnCompletion { cause ->
                    val rest = if (cause != null && WidgetService.pendingClear.get()) {
                        SrmApp.of(app).scope.launch(block = Background.ClearHistory(app, null))
                    } else {
                        clear
                    }
                    rest.invokeOnCompletion { viewModel._resumes.update { it + 1 } }
                }
            }
            2 -> {
                val app = viewModel.getApplication<Application>()
                // Consent is withdrawn through updatePrefs first, and only then is Background.Sync
                // launched on the app scope; this call does not wait for the sync to finish.
                SrmApp.of(app).updatePrefs(Consent::withdraw)
                val srmApp = SrmApp.of(app)
                srmApp.scope.launch(block = Background.Sync(srmApp, app, null))
            }
            // Classes 3 and 4 behave the same way: both start WidgetDraw with the application.
            3 -> {
                val app = viewModel.getApplication<Application>()
                WidgetDraw.start(app)
            }
            4 -> {
                val app = viewModel.getApplication<Application>()
                WidgetDraw.start(app)
            }
            else -> {
                // Every other classId, negative ones included, passes SettingsViewModelLambda3
                // built from 12.0f and 0 to viewModel.update.
                viewModel.update(SettingsViewModelLambda3(12.0f, 0))
            }
        }
    }
}
