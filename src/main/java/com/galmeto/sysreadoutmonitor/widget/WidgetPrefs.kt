/*
 * Holds one widget's configuration: its kind, chosen metric ids, colors, transparency, window,
 * state coloring and label flags. The one-argument constructor builds the default settings for a
 * kind. normalized() turns any instance into one with valid metric ids, colors limited to 24 bits
 * and a window from WINDOWS. preset looks up a named preset from the three colors, and the
 * companion lists supply the allowed choices.
 */
package com.galmeto.sysreadoutmonitor.widget

import org.json.JSONObject

/**
 * User-chosen widget configuration.
 *
 * All colors are 0xRRGGBB; [transparency] is a percentage (0..100).
 */
data class WidgetPrefs(
    val kind: WidgetKind,
    val metrics: List<String>,
    val background: Int,
    val transparency: Int,
    val text: Int,
    val accent: Int,
    val byState: Boolean,
    val windowMin: Int,
    val labels: Boolean,
) {
    /**
     * The default colors match the first entry of PRESETS, so preset is non-null for a fresh
     * instance.
     */
    constructor(kind: WidgetKind) : this(
        kind = kind,
        metrics = kind.defaults,
        background = 0x232627,
        transparency = 20,
        text = 0xFCFCFC,
        accent = 0x3DAEE9,
        byState = true,
        windowMin = 60,
        labels = true,
    )

    /** The preset whose background, text and accent colors match these prefs, if any. */
    val preset: Preset?
        get() = PRESETS.firstOrNull {
            // All three colors must match exactly, and transparency plays no part; the first match
            // in list order wins, and any other combination yields null.
            it.background == background && it.text == text && it.accent == accent
        }

    /** Drops unknown and duplicate metrics, enforces the per-kind limit and clamps values to safe ranges. */
    fun normalized(): WidgetPrefs {
        // Filtering comes before distinct and take so unknown or repeated ids never use up slots;
        // with maxMetrics 2, ["x","a","a","b"] where x is unknown gives ["a","b"]. If nothing
        // survives, the kind's defaults are used without checks.
        val ids = metrics
            .filter { it in Metric.byId }
            .distinct()
            .take(kind.maxMetrics)
            .ifEmpty { kind.defaults }
        // Masking drops any alpha byte, so 0xFF3DAEE9 becomes 0x3DAEE9; a windowMin outside
        // WINDOWS resets to 60 rather than moving to the nearest value.
        return copy(
            metrics = ids,
            background = background and 0xFFFFFF,
            transparency = transparency.coerceIn(0, 100),
            text = text and 0xFFFFFF,
            accent = accent and 0xFFFFFF,
            windowMin = windowMin.takeIf { it in WINDOWS } ?: 60,
        )
    }

    companion object {
        val WINDOWS = listOf(15, 60, 360, 1440)
        /**
         * These are steps of 10, but normalized() only clamps to 0..100, so a value such as 25 is
         * kept.
         */
        val TRANSPARENCIES = listOf(0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100)

        /** Selectable colors (Breeze palette). */
        val PALETTE = listOf(
            0x232627, 0x31363B, 0x000000, 0xFFFFFF, 0xFCFCFC, 0x7F8C8D,
            0x3DAEE9, 0xED1515, 0xC0392B, 0x11D116, 0x1CDC9A, 0xF67400,
            0xFDBC4B, 0x1D99F3, 0x9B59B6, 0x8E44AD, 0x1ABC9C, 0x16A085,
        )

        /** Display names for the [PALETTE] colors. */
        val PALETTE_NAMES = mapOf(
            0x232627 to "Breeze background", 0x31363B to "Breeze dark grey", 0x000000 to "Black",
            0xFFFFFF to "White", 0xFCFCFC to "Breeze white", 0x7F8C8D to "Breeze grey",
            0x3DAEE9 to "Breeze light blue", 0xED1515 to "Breeze red", 0xC0392B to "Breeze dark red",
            0x11D116 to "Breeze green", 0x1CDC9A to "Breeze mint", 0xF67400 to "Breeze orange",
            0xFDBC4B to "Breeze yellow", 0x1D99F3 to "Breeze blue", 0x9B59B6 to "Breeze purple",
            0x8E44AD to "Breeze dark purple", 0x1ABC9C to "Breeze teal", 0x16A085 to "Breeze dark teal",
        )

        /** A colour as "#RRGGBB", the form the settings store keeps. */
        fun hex(c: Int): String = String.format("#%06X", c and 0xFFFFFF)

        /**
         * Reads the widget map SettingsStore wrote. Entries of an unknown kind are skipped, every
         * entry is normalized, and null or unreadable JSON gives an empty map.
         */
        fun mapFromJson(json: String?): Map<Int, WidgetPrefs> {
            val root = try { JSONObject(json ?: return emptyMap()) } catch (e: Exception) { return emptyMap() }
            return root.keys().asSequence().mapNotNull { key ->
                val id = key.toIntOrNull() ?: return@mapNotNull null
                val o = root.optJSONObject(key) ?: return@mapNotNull null
                val kind = WidgetDraw.byId(o.optString("kind")) ?: return@mapNotNull null
                val d = WidgetPrefs(kind)
                fun colour(name: String, fallback: Int) =
                    o.optString(name).removePrefix("#").toIntOrNull(16) ?: fallback
                val metrics = o.optJSONArray("metrics")?.let { a -> (0 until a.length()).map { a.optString(it) } }
                id to WidgetPrefs(
                    kind = kind,
                    metrics = metrics ?: d.metrics,
                    background = colour("background", d.background),
                    transparency = o.optInt("transparency", d.transparency),
                    text = colour("text", d.text),
                    accent = colour("accent", d.accent),
                    byState = o.optBoolean("byState", d.byState),
                    windowMin = o.optInt("windowMin", d.windowMin),
                    labels = o.optBoolean("labels", d.labels),
                ).normalized()
            }.toMap()
        }

        /** Named color presets: (label, background, text, accent). */
        val PRESETS = listOf(
            Preset("Breeze dark", 0x232627, 0xFCFCFC, 0x3DAEE9),
            Preset("Light", 0xFCFCFC, 0x232627, 0x8E44AD),
            Preset("Black", 0x000000, 0xFCFCFC, 0x3DAEE9),
            Preset("High contrast", 0x000000, 0xFFFFFF, 0xFDBC4B),
        )
    }
}
