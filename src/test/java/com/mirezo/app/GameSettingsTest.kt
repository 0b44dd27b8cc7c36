/*
 * Tests GameSettings.parse. Bad or empty input yields defaults. Otherwise each key is clamped or
 * falls back independently: volume 150 becomes 1, shots -5 becomes 0, size 300 becomes 2,
 * thickness 9 becomes 4. The unknown shape and the five-digit colour keep their defaults.
 */
package com.mirezo.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameSettingsTest {
    @Test fun clampsAndFallsBackPerKey() {
        assertEquals(GameSettings(), GameSettings.parse("no es json"))
        assertEquals(GameSettings(), GameSettings.parse(""))
        val s = GameSettings.parse("""{"volume":150,"shots":-5,"crosshair":{"shape":"star","size":300,"color":"#12345","thickness":9}}""")
        assertEquals(GameSettings(volume = 1f, shots = 0f, crossSize = 2f, crossThickness = 4f), s)
        // Percentages are divided by 100, so 40 becomes 0.4.
        assertEquals(0.4f, GameSettings.parse("""{"volume":40}""").volume, 1e-6f)
        // Six lowercase hex digits parse with full alpha added.
        assertEquals(0xFF1A2B3C.toInt(), GameSettings.parse("""{"crosshair":{"color":"#1a2b3c"}}""").crossColor)
    }
}
