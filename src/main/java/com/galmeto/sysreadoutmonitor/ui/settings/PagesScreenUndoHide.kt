/*
 * Shows a short "Page hidden" snackbar with an "Undo" action after a page is hidden, and shows the
 * page again if the user taps Undo.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.galmeto.sysreadoutmonitor.page.Page

internal suspend fun hidePageWithUndo(
    snackbar: SnackbarHostState,
    model: SettingsViewModel,
    page: Page,
) {
    // The snackbar host shows one snackbar at a time. Dismissing the current one first lets this
    // message appear at once instead of waiting in line.
    snackbar.currentSnackbarData?.dismiss()
    val result = snackbar.showSnackbar("Page hidden", "Undo", duration = SnackbarDuration.Short)
    if (result == SnackbarResult.ActionPerformed) model.update { showPage(it, page, toShow = true) }
}
