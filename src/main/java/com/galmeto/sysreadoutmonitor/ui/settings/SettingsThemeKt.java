/*
 * Builds the settings colour schemes once from two palettes and wraps settings content in a
 * MaterialTheme that uses one of them. SettingsTheme resolves darkTheme, taking it from the
 * current Configuration unless bit 0 of $changed keeps the passed value. It then picks darkScheme
 * or lightScheme and hands content on. When Compose can restart the group, it stores a
 * SettingsThemeRecompose that calls SettingsTheme again with the resolved choice. scheme passes
 * every palette int through opaqueColor to get a Compose colour.
 */
package com.galmeto.sysreadoutmonitor.ui.settings;

import android.content.res.Configuration;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

/**
 * Theme for the settings screens: a light and a dark scheme, picked by the system's night mode.
 */
public abstract class SettingsThemeKt {
    /**
     * Both schemes are built once, when the class initialises, so the palette values are read a
     * single time and every call shares the same two objects.
     */
    public static final ColorScheme lightScheme = scheme(SettingsPalette.Light);
    public static final ColorScheme darkScheme = scheme(SettingsPalette.Dark);

    public static final void SettingsTheme(int $changed, Composer $composer, ComposableLambdaImpl content, boolean darkTheme) {
        $composer.startRestartGroup(2092024228);
        // 0x13 keeps bits 0, 1 and 4 of $changed, and OR-ing 2 forces bit 1 on, so the test holds
        // only when bit 4 is set and bit 0 is clear. For example, $changed 16 gives 18 and may
        // skip, while 17 gives 19 and always runs the body.
        if ((($changed | 2) & 0x13) == 18 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
        } else {
            $composer.startDefaults();
            if (($changed & 1) != 0 && !$composer.getDefaultsInvalid()) {
                $composer.skipToGroupEnd();
            } else {
                // default: follow the system's night mode
                darkTheme = (((Configuration) $composer.consume(AndroidCompositionLocals_androidKt.getLocalConfiguration())).uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            }
            $composer.endDefaults();
            MaterialThemeKt.MaterialTheme(darkTheme ? darkScheme : lightScheme, null, null, (kotlin.jvm.functions.Function2) content, $composer, 3072, 6);
        }
        ScopeUpdateScope endRestartGroup = $composer.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope(new SettingsThemeRecompose(darkTheme, content, $changed));
        }
    }

    public static final long opaqueColor(int argb) {
        // Forces the top byte to 0xFF for full alpha, whatever alpha was passed: 0x112233 and
        // 0x00112233 both become 0xFF112233.
        return ColorKt.Color(-16777216 | argb);
    }

    public static final ColorScheme scheme(SettingsPalette p) {
        // The arguments are positional, so moving a palette field changes which colour role
        // receives that colour.
        return SettingsSchemes.of(
                    opaqueColor(p.primary), opaqueColor(p.onPrimary),
                    opaqueColor(p.primaryContainer), opaqueColor(p.onPrimaryContainer),
                    opaqueColor(p.inversePrimary),
                    opaqueColor(p.secondary), opaqueColor(p.onSecondary),
                    opaqueColor(p.secondaryContainer), opaqueColor(p.onSecondaryContainer),
                    opaqueColor(p.tertiary), opaqueColor(p.onTertiary),
                    opaqueColor(p.tertiaryContainer), opaqueColor(p.onTertiaryContainer),
                    opaqueColor(p.background), opaqueColor(p.onBackground),
                    opaqueColor(p.surface), opaqueColor(p.onSurface),
                    opaqueColor(p.surfaceVariant), opaqueColor(p.onSurfaceVariant),
                    opaqueColor(p.primary),
                    opaqueColor(p.inverseSurface), opaqueColor(p.inverseOnSurface),
                    opaqueColor(p.error), opaqueColor(p.onError),
                    opaqueColor(p.errorContainer), opaqueColor(p.onErrorContainer),
                    opaqueColor(p.outline), opaqueColor(p.outlineVariant),
                    opaqueColor(0),
                    opaqueColor(p.surfaceBright),
                    opaqueColor(p.surfaceDim),
                    opaqueColor(p.surfaceContainer),
                    opaqueColor(p.surfaceContainerHigh),
                    opaqueColor(p.surfaceContainerHighest),
                    opaqueColor(p.surfaceContainerLow),
                    opaqueColor(p.surfaceContainerLowest));
    }
}
