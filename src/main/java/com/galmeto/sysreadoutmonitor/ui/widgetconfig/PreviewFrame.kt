package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import android.widget.RemoteViews
import com.galmeto.sysreadoutmonitor.widget.Metric

/**
 * A sampled, rendered frame plus the raw metric values backing it. [views] is
 * null when nothing could be rendered.
 */
class PreviewFrame(val views: RemoteViews?, val values: Map<Metric, Double?>, val samples: Int)
