/*
 * Holds the configuration screen's editable state: the widget prefs, the selected tab and two
 * sheet flags. Each one is its own Compose state, so readers recompose when it changes.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue

import com.galmeto.sysreadoutmonitor.widget.WidgetKind
import com.galmeto.sysreadoutmonitor.widget.WidgetPrefs

/**
 * Holds the live [WidgetPrefs] in Compose state, seeded from the normalized start value.
 */
class WidgetConfigState(
  val kind: WidgetKind,
  val isNew: Boolean,
  start: WidgetPrefs,
) {
  /**
   * The setter is private, so writes from outside come only through setMetrics. neverEqualPolicy
   * makes each write notify readers even when the new value equals the old one.
   */
  var prefs: WidgetPrefs by
  mutableStateOf(start.normalized(), neverEqualPolicy())
    private set

  var tab: ConfigTab by mutableStateOf(ConfigTab.VALUES, neverEqualPolicy())

  /** Whether the consent sheet is showing. */
  var consentSheet by mutableStateOf(false, neverEqualPolicy())

  /** Whether the Shizuku sheet is showing. */
  var shizukuSheet by mutableStateOf(false, neverEqualPolicy())

  fun setMetrics(metrics: List<Metric>) {
    // The copy is not normalized again, unlike the start value.
    prefs = prefs.copy(metrics = metrics)
  }
}
