/*
 * Hosts the inflated preview and keeps it inert, both by taking every touch itself and by removing
 * click, long-click and focus from the inflated tree.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews

/** Hosts the inflated preview [RemoteViews]; intercepts every touch so the
 *  preview itself never reacts to taps. */
internal class PreviewFrameLayout(context: Context) : FrameLayout(context) {
    private var shown: RemoteViews? = null

    /**
     * Returning true sends every gesture to this layout's own onTouchEvent, so no child ever
     * receives a touch.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = true

    /**
     * Shows [frame]'s views. A frame with the layout already shown is reapplied onto the existing
     * tree; a new layout, or a failed reapply, inflates afresh. A frame without views keeps the last
     * picture.
     */
    fun apply(frame: PreviewFrame) {
        val views = frame.views ?: return
        val child = getChildAt(0)
        val reused = child != null && shown?.layoutId == views.layoutId &&
            runCatching { views.reapply(context, child) }.isSuccess
        if (!reused) {
            removeAllViews()
            try {
                addView(views.apply(context, this))
            } catch (e: RuntimeException) {
                Log.w("SRM", "preview inflate failed", e)
                shown = null
                return
            }
        }
        shown = views
        notClickable(this)
    }

    companion object {
        /** Strip click, long-click and focus handling from [v] and all its children. */
        fun notClickable(v: View) {
            v.setOnClickListener(null)
            v.isClickable = false
            v.isLongClickable = false
            v.isFocusable = false
            // Recurses through every descendant, so nested views lose their handlers as well.
            if (v is ViewGroup) for (i in 0 until v.childCount) notClickable(v.getChildAt(i))
        }
    }
}
