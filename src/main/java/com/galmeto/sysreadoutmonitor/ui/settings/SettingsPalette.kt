/*
 * The two palettes of the settings theme, in the Breeze colours of the terminal pages and the
 * widgets (Breeze blue, grey and white; see WidgetPrefs.PALETTE). SettingsThemeKt turns each
 * into a ColorScheme; every value is 0xRRGGBB and made opaque there.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

/** One colour per Material role, read field by field by [SettingsThemeKt.scheme]. */
class SettingsPalette(
    @JvmField val primary: Int, @JvmField val onPrimary: Int,
    @JvmField val primaryContainer: Int, @JvmField val onPrimaryContainer: Int,
    @JvmField val inversePrimary: Int,
    @JvmField val secondary: Int, @JvmField val onSecondary: Int,
    @JvmField val secondaryContainer: Int, @JvmField val onSecondaryContainer: Int,
    @JvmField val tertiary: Int, @JvmField val onTertiary: Int,
    @JvmField val tertiaryContainer: Int, @JvmField val onTertiaryContainer: Int,
    @JvmField val background: Int, @JvmField val onBackground: Int,
    @JvmField val surface: Int, @JvmField val onSurface: Int,
    @JvmField val surfaceVariant: Int, @JvmField val onSurfaceVariant: Int,
    @JvmField val inverseSurface: Int, @JvmField val inverseOnSurface: Int,
    @JvmField val error: Int, @JvmField val onError: Int,
    @JvmField val errorContainer: Int, @JvmField val onErrorContainer: Int,
    @JvmField val outline: Int, @JvmField val outlineVariant: Int,
    @JvmField val surfaceBright: Int, @JvmField val surfaceDim: Int,
    @JvmField val surfaceContainer: Int, @JvmField val surfaceContainerHigh: Int,
    @JvmField val surfaceContainerHighest: Int, @JvmField val surfaceContainerLow: Int,
    @JvmField val surfaceContainerLowest: Int,
) {
    companion object {
        /** Breeze light: dark text on Breeze white, Breeze blue accents. */
        @JvmField
        val Light = SettingsPalette(
            0x1D99F3, 0xFFFFFF, 0xC9E6FB, 0x00344F, 0x3DAEE9,
            0x31363B, 0xFCFCFC, 0xDEE0E2, 0x232627,
            0x16A085, 0xFFFFFF, 0xB8EDE3, 0x00382E,
            0xFCFCFC, 0x232627, 0xFCFCFC, 0x232627, 0xE3E5E7, 0x4D5257,
            0x31363B, 0xFCFCFC, 0xC0392B, 0xFFFFFF, 0xF9D6D2, 0x410E0B,
            0x7F8C8D, 0xBDC3C7,
            0xFCFCFC, 0xDADCDE, 0xEFF0F1, 0xE8E9EA, 0xE1E3E4, 0xF5F6F7, 0xFFFFFF,
        )

        /** Breeze dark: Breeze white on the Breeze background, light blue accents. */
        @JvmField
        val Dark = SettingsPalette(
            0x3DAEE9, 0x00344F, 0x1D5A80, 0xC9E6FB, 0x1D99F3,
            0xBDC3C7, 0x232627, 0x31363B, 0xFCFCFC,
            0x1CDC9A, 0x00382E, 0x16A085, 0xFCFCFC,
            0x232627, 0xFCFCFC, 0x232627, 0xFCFCFC, 0x31363B, 0xBDC3C7,
            0xFCFCFC, 0x232627, 0xED1515, 0xFFFFFF, 0x7A1C13, 0xF9D6D2,
            0x7F8C8D, 0x4D5257,
            0x3B4045, 0x1B1E20, 0x2A2E32, 0x31363B, 0x3B4045, 0x232627, 0x1B1E20,
        )
    }
}
