/*
 * Draws the up and down arrow icons for one page's move buttons. Each content description names
 * the page's tab, so screen readers say which page would move.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import com.galmeto.sysreadoutmonitor.page.Page

internal class PagesScreenMoveIcon(private val page: Page) {
    @Composable
    fun Up() {
        Icon(Icons.Filled.KeyboardArrowUp, "Move ${page.tab} up")
    }

    @Composable
    fun Down() {
        Icon(Icons.Filled.KeyboardArrowDown, "Move ${page.tab} down")
    }
}
