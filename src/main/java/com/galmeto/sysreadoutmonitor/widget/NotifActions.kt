/*
 * Handles dismiss and switch-off broadcasts from a tile's notification by changing that tile's
 * prefs and then calling sync. It finds the tile from the "kind" extra, and then keeps the
 * broadcast open with goAsync. Meanwhile a coroutine on the app scope waits for prefs to load,
 * applies the change and syncs.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Handles the dismiss and switch-off actions of a tile's status-bar notification. */
class NotifActions : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A kind extra that matches no NotifKind tag ends the receiver before any work is done.
        val kind = NotifKind.entries.firstOrNull { it.tag == intent.getStringExtra("kind") } ?: return
        when (intent.action) {
            "com.galmeto.sysreadoutmonitor.widget.NOTIF_DISMISSED",
            "com.galmeto.sysreadoutmonitor.widget.NOTIF_SWITCH_OFF" -> {
                // goAsync keeps the broadcast alive after onReceive returns, so the finally block
                // must call finish on every path, including the timeout return.
                val pending = goAsync()
                val app = context.appContext
                app.scope.launch {
                    try {
                        // Wait at most 5 s for the prefs to load; give up rather
                        // than hold the broadcast open.
                        val ready = withTimeoutOrNull(5_000) { app.loadedPrefs() }
                        // A null result means the timeout hit, so nothing is changed, but finish
                        // still runs in finally.
                        if (ready == null) return@launch
                        when (intent.action) {
                            // Swipe: hide the notification, except for the SERVICE tile.
                            "com.galmeto.sysreadoutmonitor.widget.NOTIF_DISMISSED" -> if (kind != NotifKind.Clean) {
                                context.appContext.updatePrefs { it.withNotif(kind, false) }
                                context.appContext.sync()
                            }
                            // Switch off: stop tracking it.
                            else -> {
                                // This branch only sees SWITCH_OFF, because the outer when admits
                                // just two actions.
                                context.appContext.updatePrefs { it.withTracked(kind, false) }
                                context.appContext.sync()
                            }
                        }
                    } finally { pending.finish() }
                }
            }
        }
    }
}
