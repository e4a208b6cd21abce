/*
 * The Kotlin side of TouchGuard: the composed modifier factory it builds, the guarded click and
 * its remember. A tap whose down event arrived while another window covered this one is dropped,
 * so an overlay cannot trick the user into giving consent.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInteropFilter

/**
 * Factory of TouchGuard's composed modifier: every touch goes to [onTouch] first, which only
 * records it ([kind] is the R8 lambda kind, always 8 here).
 */
class TouchGuardFilter(
    @Suppress("unused") private val kind: Int,
    private val onTouch: (MotionEvent) -> Boolean,
) : (Modifier, Composer, Int) -> Modifier {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun invoke(modifier: Modifier, composer: Composer, changed: Int): Modifier =
        modifier.pointerInteropFilter(onTouchEvent = onTouch)
}

/** Runs [action] only when the last down event was not obscured. */
fun TouchGuard.guard(action: () -> Unit): () -> Unit = { if (!downObscured) action() }

/** One TouchGuard for this place in the composition. */
@Composable
fun rememberTouchGuard(): TouchGuard = remember { TouchGuard() }
