/*
 * Draws the widget preview by forwarding the state, the optional frame, the size and the
 * size hint flag to PreviewBlock, which receives the frame under the name data.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.ui.settings.MaxContentWidth
import com.galmeto.sysreadoutmonitor.ui.settings.ValuesPickerList
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.SizeDp

class PreviewBlockContent(
    private val state: WidgetConfigState,
    private val frame: PreviewFrame?,
    private val dp: SizeDp,
    private val showSizeHint: Boolean,
) {
    @Composable
    operator fun invoke() {
        PreviewBlock(
            state = state,
            data = frame,
            dp = dp,
            showSizeHint = showSizeHint,
        )
    }
}

/*
 * Fills the configuration screen's body inside the scaffold padding. The widget preview sits at
 * the top, a tab row comes next, and the remaining height is a scrolling column with a capped
 * width whose content depends on state.tab. Reading state.tab and state.prefs, both Compose state,
 * makes the body recompose whenever the tab or the chosen metrics change.
 */
internal class PreviewContent(
  private val state: WidgetConfigState,
  private val frame: PreviewFrame?,
  private val previewSize: SizeDp,
  private val large: Boolean,
  private val missing: (Metric) -> Access?,
  private val onFix: (Access) -> Unit,
) {
  @Composable
  operator fun invoke(padding: PaddingValues) = Box(
    modifier = Modifier.fillMaxSize().padding(padding),
    contentAlignment = Alignment.TopCenter,
  ) {
    Column(modifier = Modifier.fillMaxSize()) {
      // The size hint under the preview appears only on small layouts. Large layouts show
      // PreviewNotes in the scrolling area instead.
      PreviewBlock(state, frame, previewSize, showSizeHint = !large)
      // The selected index is the enum ordinal, so ConfigTab's declaration order fixes which tab
      // is highlighted.
      TabRow(selectedTabIndex = state.tab.ordinal) { WidgetConfigTabs(state) }
      Column(
        modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Column(
          modifier = Modifier
            .widthIn(max = MaxContentWidth)
            .fillMaxWidth()
            .padding(bottom = 24.dp),
        ) {
          if (large) PreviewNotes(state, frame)

          when (state.tab) {
            ConfigTab.VALUES ->
              ValuesPickerList(
                chosen = state.prefs.metrics,
                maxMetrics = state.kind.maxMetrics,
                setMetrics = remember(state) { state::setMetrics },
                onDenied = missing,
                onFix = onFix,
              )
            ConfigTab.COLOURS -> ColoursTab(state)
            ConfigTab.LAYOUT -> LayoutTab(state)
          }
        }
      }
    }
  }
}
