/*
 * Builds one composed modifier per guard in the constructor, and the lambda inside it is given
 * this guard, so each modifier is tied to the guard that made it.
 */
package com.galmeto.sysreadoutmonitor.ui.settings;

import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.InspectableValueKt;

import com.galmeto.sysreadoutmonitor.page.ObscuredTouchRecorder;

/** A modifier that filters out touches whose down event was obscured. */
public final class TouchGuard {
    public final Modifier modifier;

    /**
     * Public and mutable, starting false, so anything holding the guard can read it directly.
     */
    public boolean downObscured;

    public TouchGuard() {
        Modifier.Companion companion = Modifier.Companion;
        ObscuredTouchRecorder lambda = new ObscuredTouchRecorder(14, this);
        this.modifier = ComposedModifierKt.composed(companion, InspectableValueKt.getNoInspectorInfo(), new TouchGuardFilter(8, lambda));
    }
}
