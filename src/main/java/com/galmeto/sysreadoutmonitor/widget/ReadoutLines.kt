package com.galmeto.sysreadoutmonitor.widget

/** Current reading split by shape: a short text [title], an optional [text],
 *  and the big readout rows [bigLines]. */
internal data class ReadoutLines(
    val title: String,
    val text: String?,
    val bigLines: List<Widgets.BigLine>,
)
