/*
 * Turns a Context and a link index into a no-argument callback. Each call hands the chosen fixed
 * address and the context to Trace.openUrl.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.Context
import kotlin.Unit

// Opens one of the fixed links; `linkId` picks which.
class AboutScreenUrlLambda(
    private val context: Context,
    private val linkId: Int,
) : Function0<Unit> {
    override fun invoke() {
        // Indices 0 to 3 each have their own address; every other index, negatives included, opens
        // the last one.
        when (linkId) {
            0 -> Trace.openUrl(context, "https://code.example/sysreadout/SysReadout-Launcher")
            1 -> Trace.openUrl(context, "https://code.example/sysreadout/SysReadout-Monitor/blob/main/docs/MANUAL.md")
            2 -> Trace.openUrl(context, "https://code.example/sysreadout/SysReadout-Monitor")
            3 -> Trace.openUrl(context, "https://support.example/sysreadout")
            else -> Trace.openUrl(context, "https://dontkillmyapp.com")
        }
    }
}
