/*
 * Restart block for SettingsTheme that keeps the dark-theme choice already resolved and the
 * content lambda, so a rerun gets the same choice and content as the call that created it.
 */
package com.galmeto.sysreadoutmonitor.ui.settings;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SettingsThemeRecompose implements Function2 {
    public final boolean $darkTheme;
    public final ComposableLambdaImpl $content;

    public SettingsThemeRecompose(boolean isSystemInDarkTheme, ComposableLambdaImpl content, int changed) {
        this.$darkTheme = isSystemInDarkTheme;
        this.$content = content;
    }

    @Override
    public final Object invoke(Object $composer, Object num) {
        // The first argument is cast to ComposerImpl, the second argument is never read, and Unit
        // is always returned.
        SettingsThemeKt.SettingsTheme(RecomposeScopeImplKt.updateChangedFlags(49), (Composer) $composer, this.$content, this.$darkTheme);
        return Unit.INSTANCE;
    }
}
