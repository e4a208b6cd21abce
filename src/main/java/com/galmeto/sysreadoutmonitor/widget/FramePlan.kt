/*
 * A planned widget update: the signatures WidgetRenderer compares with what it last sent, and the
 * deferred builder of the views, run only when something changed.
 */
package com.galmeto.sysreadoutmonitor.widget

import android.widget.RemoteViews

/**
 * [layout] and [content] are the layout and content signatures. With [partial] set, a content-only
 * change may be sent as `build(true)` through partiallyUpdateAppWidget.
 */
class FramePlan(
    val layout: String,
    val content: Any,
    val partial: Boolean,
    private val builder: (Boolean) -> RemoteViews,
) {
    /** Builds the views; [slim] sets only the changing texts and colours. */
    fun build(slim: Boolean): RemoteViews = builder(slim)
}
