/*
 * Holds one game's volume, shot-volume and crosshair preferences and converts between them and
 * JSON. Reading goes parse → from → parseColor: each key falls back to its default when it is
 * missing, NaN or malformed, and is then clamped to its range. crosshairJson writes only the
 * crosshair part back out, using the same percent and hex forms.
 */
package com.mirezo.app

import org.json.JSONObject

/** Per-game prefs. [volume]/[shots] are 0–1 multipliers (the JSON carries percent).
 *  [crossColor] is the packed 0xAARRGGBB tint, written as #RRGGBB. The crosshair has a `shape`,
 *  a `size` (percent), a `color` ("#RRGGBB") and a `thickness` (1–4). */
data class GameSettings(
    val volume: Float = 1f,          // 0..1
    val shots: Float = 1f,           // 0..1
    val crossShape: String = "cross",
    val crossSize: Float = 1f,       // 0.5..2 multiplier on the base crosshair glyph
    val crossColor: Int = 0xFFFFFFFF.toInt(),   // 0xAARRGGBB, default opaque white
    val crossThickness: Float = 2f,  // 1..4
) {
    /** Crosshair settings as JSON: size in percent, color as "#RRGGBB", whole thickness as an int. */
    fun crosshairJson(): JSONObject = JSONObject()
        .put("shape", crossShape)
        .put("size", Math.round(crossSize * 100))
        .put("color", "#%06X".format(crossColor and 0xFFFFFF))
        .put("thickness", if (crossThickness % 1f == 0f) crossThickness.toInt() else crossThickness.toDouble())

    companion object {
        private val SHAPES = setOf("cross", "cross_dot", "dot", "circle", "circle_dot", "chevron")

        // Blank input and JSON that fails to parse both give all defaults. runCatching absorbs the
        // exception the JSONObject constructor throws.
        fun parse(json: String?): GameSettings =
            if (json.isNullOrBlank()) GameSettings()
            else runCatching { from(JSONObject(json)) }.getOrDefault(GameSettings())

        /** Pure normalizer — JSON → settings. Tolerant per-key, clamps, no Android. */
        fun from(o: JSONObject?): GameSettings {
            if (o == null) return GameSettings()
            // NaN is replaced first because coerceIn would let it through. For example, 150 clamps
            // to 100 and becomes 1.0, and 40 becomes 0.4.
            val volume = (o.optDouble("volume", 100.0).takeIf { !it.isNaN() } ?: 100.0)
                .coerceIn(0.0, 100.0) / 100.0
            // A missing or non-object "crosshair" makes ch null, so every crosshair field takes
            // its default.
            val ch = o.optJSONObject("crosshair")
            val shape = ch?.optString("shape", "cross") ?: "cross"
            // For example, a size of 300 clamps to 200 and gives a 2.0 multiplier.
            val size = (ch?.optDouble("size", 100.0)?.takeIf { !it.isNaN() } ?: 100.0)
                .coerceIn(50.0, 200.0) / 100.0
            // A malformed color string makes parseColor return null, which falls back to opaque
            // white.
            val color = ch?.optString("color", "")?.let { parseColor(it) } ?: 0xFFFFFFFF.toInt()
            val thickness = (ch?.optDouble("thickness", 2.0)?.takeIf { !it.isNaN() } ?: 2.0)
                .coerceIn(1.0, 4.0).toFloat()
            val shots = (o.optDouble("shots", 100.0).takeIf { !it.isNaN() } ?: 100.0)
                .coerceIn(0.0, 100.0) / 100.0
            return GameSettings(
                volume = volume.toFloat(), shots = shots.toFloat(),
                crossShape = if (shape in SHAPES) shape else "cross",
                crossSize = size.toFloat(), crossColor = color, crossThickness = thickness,
            )
        }

        /** Lenient "#RRGGBB" → opaque 0xFFRRGGBB; null if malformed. */
        private fun parseColor(hex: String): Int? {
            val h = hex.trim().removePrefix("#")
            if (h.length != 6) return null
            // Parsing into a Long keeps the alpha OR below from overflowing Int. For example,
            // "1A2B3C" becomes 0xFF1A2B3C.
            val rgb = h.toLongOrNull(16) ?: return null
            return (0xFF000000L or rgb).toInt()
        }
    }
}
