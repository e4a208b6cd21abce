/*
 * Each widget callback first checks that it concerns this provider's own widget ids, then passes
 * the work to async, which keeps the broadcast open with goAsync and runs a suspend block on the
 * app's coroutine scope. Updates and resizes both end in Widgets.refresh, which re-paints
 * everything. Deletions first wait for loadedWidgets and only then drop the ids through
 * updateWidgets. ours looks up ids for the concrete subclass, so each receiver reacts only to its
 * own widgets.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import com.galmeto.sysreadoutmonitor.SrmApp
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Shared by every widget receiver: re-paints when one of its widgets is
 *  updated or resized, and forgets the settings of removed ones. */
abstract class SrmWidget : AppWidgetProvider() {

    /** Runs [block] on the app scope under a goAsync window, bounded by a
     *  timeout, and always finishes the broadcast afterwards. */
    fun async(context: Context, block: suspend () -> Unit) {
        // goAsync has to be called inside the callback, before it returns, so the receiver's
        // result can outlive the callback while the coroutine runs.
        val pending = goAsync()
        SrmApp.of(context).scope.launch {
            try {
                // After 8 seconds the block is cancelled and withTimeoutOrNull returns null
                // instead of throwing.
                withTimeoutOrNull(8_000L) { block() }
            } finally {
                pending.finish()
            }
        }
    }

    final override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        options: Bundle?,
    ) {
        // A resize of a widget owned by another provider is ignored.
        if (widgetId !in ours(context, manager)) return
        async(context) { Widgets.refresh(context) }
    }

    final override fun onDeleted(context: Context, ids: IntArray) {
        // Wait for the saved widget settings to load, then drop the removed ids.
        async(context) {
            val app = SrmApp.of(context)
            app.loadedWidgets()
            app.updateWidgets { widgets -> widgets - ids.toSet() }
        }
    }

    /** Re-paint only when one of *our* ids is involved. */
    final override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val ours = ours(context, manager)
        // Example: ids [5, 9] with ours {9} still refreshes, while ids [5] alone returns here.
        if (ids.none { it in ours }) return
        async(context) { Widgets.refresh(context) }
    }

    fun ours(context: Context, manager: AppWidgetManager): Set<Int> =
        runCatching {
            // javaClass is the runtime subclass, so each receiver gets only its own ids; any
            // exception gives an empty set, so the callers skip work.
            manager.getAppWidgetIds(ComponentName(context, javaClass)).toHashSet()
        }.getOrDefault(emptySet())
}
