/*
 * Wraps a call to Trace.Confirm as a composable lambda, passing the dialog's title, text, confirm
 * label and both callbacks, plus a changed-flags value computed from a fixed constant.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer

internal class BackgroundScreenLambda11(
    private val title: String,
    private val text: String,
    private val confirmText: String,
    private val onConfirm: () -> Unit,
    private val onDismiss: () -> Unit,
    changed: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The cast requires the runtime to pass a ComposerImpl; any other Composer implementation
        // would throw ClassCastException here.
        Trace.Confirm(
            title,
            text,
            confirmText,
            onConfirm,
            onDismiss,
            composer as ComposerImpl,
            AnchoredGroupPath.updateChangedFlags(439),
        )
    }
}
