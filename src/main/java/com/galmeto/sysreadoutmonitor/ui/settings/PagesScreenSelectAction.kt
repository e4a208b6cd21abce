/*
 * Handles a row toggle. It flips the page's visibility in the view model and offers an undo
 * snackbar when the tap hid the page.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.material3.SnackbarHostState
import com.galmeto.sysreadoutmonitor.page.Page
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PagesScreenSelectAction(
    private val model: SettingsViewModel,
    private val page: Page,
    private val checked: Boolean,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        model.update { togglePage(it, page) }
        // The enabled argument is not read. checked is the state captured when the row was
        // composed, so true means this tap turned the page off.
        if (checked) scope.launch { hidePageWithUndo(snackbar, model, page) }
    }
}
