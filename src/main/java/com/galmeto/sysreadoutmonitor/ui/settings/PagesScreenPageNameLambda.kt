/*
 * Captures a page with its checked and enabled flags and a modifier, so that PageName can be
 * passed around and drawn later as a composable function value.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galmeto.sysreadoutmonitor.page.Page

internal class PagesScreenPageNameLambda(
    private val page: Page,
    private val checked: Boolean,
    private val enabled: Boolean,
    private val modifier: Modifier,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        PageName(page = page, checked = checked, enabled = enabled, modifier = modifier)
    }
}
