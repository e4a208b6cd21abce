/*
 * Renders a settings screen as a composable function value from a view model and back callback:
 * kind 0 shows the pages screen, 1 the Shizuku screen, anything else the background screen.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composable

// Re-runs one of the settings screens; [kind] picks which one.
internal class PagesScreenLambda0(
    private val model: SettingsViewModel,
    private val onBack: () -> Unit,
    private val kind: Int,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        when (kind) {
            0 -> PagesScreen(model, onBack)
            1 -> ShizukuScreen(model, onBack)
            else -> BackgroundScreen(model, onBack)
        }
    }
}
