/*
 * Packs four unrelated callbacks behind one Function2 so each can go where a two-argument function
 * is expected. Branches 0, 1 and the fallback treat the first argument as the composer and ignore
 * the second. They call Trace.FontLicenceScreen, ResultKt.DragHandle or ResultKt.NoticeHost with
 * the captured value cast to the type that call needs. Branch 2 is a drag handler that adds
 * vertical movement to a captured float state. The captured value must match its branch's type, or
 * the cast throws ClassCastException.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.Unit

// Several small two-argument callbacks share this class; `classId` picks the one that runs.
// The first constructor argument is not used.
@Suppress("UNCHECKED_CAST")
class AboutScreenLambda0(
    @Suppress("UNUSED_PARAMETER") ignored: Int,
    private val classId: Int,
    private val captured: Any?,
) : Function2<Any?, Any?, Unit> {
    /**
     * Builds the drag variant, classId 2, with the given state captured.
     */
    constructor(state: MutableFloatState) : this(0, 2, state)

    override fun invoke(first: Any?, second: Any?) {
        when (classId) {
            0 -> {
                val composer = first as ComposerImpl
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                Trace.FontLicenceScreen(captured as () -> Unit, composer, changedFlags)
            }
            1 -> {
                val composer = first as ComposerImpl
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                ResultKt.DragHandle(captured as Modifier, composer, changedFlags)
            }
            2 -> {
                val change = first as PointerInputChange
                val offset = second as Offset
                change.consume()
                val state = captured as MutableFloatState
                // Only the vertical part counts: a drag of (5, -12) takes the value from 100 to
                // 88.
                state.floatValue = state.floatValue + offset.y
            }
            else -> {
                // Any classId other than 0 to 2 lands here, so captured must be a
                // SettingsViewModel.
                val composer = first as ComposerImpl
                val changedFlags = AnchoredGroupPath.updateChangedFlags(1)
                ResultKt.NoticeHost(captured as SettingsViewModel, composer, changedFlags)
            }
        }
    }
}
