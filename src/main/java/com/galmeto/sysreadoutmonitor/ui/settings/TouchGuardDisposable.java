/*
 * Disposable effect result whose dispose does nothing, so leaving the composition releases no
 * state here.
 */
package com.galmeto.sysreadoutmonitor.ui.settings;

import androidx.compose.runtime.DisposableEffectResult;

public final class TouchGuardDisposable implements DisposableEffectResult {
    @Override // androidx.compose.runtime.DisposableEffectResult
    public void dispose() {
    }
}
