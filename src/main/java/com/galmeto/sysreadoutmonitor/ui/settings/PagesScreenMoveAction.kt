/*
 * Moves a page one slot through the view model, up with -1 or down with +1, as a callback that
 * both the arrow buttons and the accessibility actions share.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import com.galmeto.sysreadoutmonitor.page.Page

// Kinds 2 and 3 back accessibility actions, which report that they were handled.
internal class PagesScreenMoveAction(
    private val model: SettingsViewModel,
    private val page: Page,
    private val kind: Int,
) : () -> Any {
    override operator fun invoke(): Any =
        when (kind) {
            // Kinds 0 and 1 return whatever movePage returns. Their button callers discard that
            // result.
            0 -> model.movePage(page, -1)
            1 -> model.movePage(page, 1)
            2 -> {
                model.movePage(page, -1)
                true
            }
            else -> {
                model.movePage(page, 1)
                true
            }
        }
}
