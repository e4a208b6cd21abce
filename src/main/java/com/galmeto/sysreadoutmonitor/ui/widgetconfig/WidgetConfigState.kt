/*
 * Holds the configuration screen's editable state: the widget prefs, the selected tab and two
 * sheet flags. Each one is its own Compose state, so readers recompose when it changes.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue

import com.galmeto.sysreadoutmonitor.widget.Preset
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

  fun setMetrics(metrics: List<String>) {
    // The copy is not normalized again, unlike the start value.
    prefs = prefs.copy(metrics = metrics)
  }

  fun setLabels(on: Boolean) {
    prefs = prefs.copy(labels = on)
  }

  fun setByState(on: Boolean) {
    prefs = prefs.copy(byState = on)
  }

  /** Takes all three colours of [preset]; transparency stays as it is. */
  fun applyPreset(preset: Preset) {
    prefs = prefs.copy(background = preset.background, text = preset.text, accent = preset.accent)
  }

  /** [colour] is 0xRRGGBB; any alpha byte is dropped, as in normalized(). */
  fun setColour(slot: ColourSlot, colour: Int) {
    val rgb = colour and 0xFFFFFF
    prefs = when (slot) {
      ColourSlot.BACKGROUND -> prefs.copy(background = rgb)
      ColourSlot.TEXT -> prefs.copy(text = rgb)
      ColourSlot.ACCENT -> prefs.copy(accent = rgb)
    }
  }

  fun setTransparency(percent: Int) {
    prefs = prefs.copy(transparency = percent.coerceIn(0, 100))
  }

  /** [minutes] is one of WidgetPrefs.WINDOWS. */
  fun setWindow(minutes: Int) {
    prefs = prefs.copy(windowMin = minutes)
  }
}
