/*
 * Packs four different callbacks into one invocable class. Its inputs are passed as untyped values
 * and cast inside invoke according to kind. Each kind fixes what first, second and third must
 * hold, and a mismatch throws ClassCastException only when the action runs. Kind 0 steps back, 1
 * sends a command string, 2 delivers a pick and closes, and any other kind confirms a widget
 * configuration.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.galmeto.sysreadoutmonitor.data.Consent
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.ui.widgetconfig.ConfirmStep
import com.galmeto.sysreadoutmonitor.ui.widgetconfig.WidgetConfigState
import com.galmeto.sysreadoutmonitor.widget.WidgetConfigActivity

/**
 * A parameterless action over up to three captured values, chosen by [kind].
 */
class SettingsNavAction (
        private val first: Any,
        private val second: Any,
        private val third: Any,
        private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // One level up, or out of the settings when at the root.
            0 -> {
                val nav = first as SettingsNav
                val top = nav.stack.last()
                // With one frame or fewer, the stack is left as it is and the exit callback runs
                // instead.
                if (nav.stack.size <= 1) (third as () -> Unit)()
                else {
                    // Pops the top, then drops its saved UI state keyed by path, so reopening that
                    // route starts fresh. For example, [A, B] becomes [A], and B's state is
                    // removed.
                    nav.stack = nav.stack.dropLast(1)
                    (second as SaveableStateHolder).removeState(top.path)
                }
            }

            // Hands the prefix followed by the page's command on.
            1 -> {
                (first as (String) -> Unit)(second as String + ((third as Page).command))
            }

            // Hands the pick on and closes.
            2 -> {
                (first as (Any?) -> Unit)(second)
                (third as MutableState<Boolean>).value = false
            }

            // Once the prefs are loaded: save, or ask for consent first.
            else -> {
                // Null means the prefs are not loaded yet, and the action does nothing.
                val prefs = (third as MutableState<MonitorPrefs?>).value
                if (prefs != null) {
                    val state = first as WidgetConfigState
                    // Both conditions must hold: an accepted flag with consentVersion 0 still
                    // counts as not accepted.
                    val accepted =
                        prefs.backgroundAccepted &&
                                prefs.consentVersion >= Consent.VERSION
                    // Existing widgets always save; only a new widget without consent opens the
                    // consent sheet.
                    when (if (state.isNew && !accepted) ConfirmStep.ASK_CONSENT else ConfirmStep.SAVE) {
                        ConfirmStep.SAVE -> (second as WidgetConfigActivity).save(state.prefs)

                        // open the consent sheet
                        ConfirmStep.ASK_CONSENT -> state.consentSheet = true
                    }
                }
            }
        }
    }
}
