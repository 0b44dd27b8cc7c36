/*
 * Holds one kill effect's colours, timing and target, plus per-particle values drawn once from a
 * seeded Random. The same seed always reproduces the same animation. Renderers index these arrays
 * by particle and use col for its colour.
 */
package com.mirezo.app

import android.graphics.Color
import android.graphics.RectF
import java.util.Random

/** Pre-rolled randomness for one kill so animation is frame-independent.
 *  `hot` is a brightened version of c2. */
class KillFx(
    val style: String, val c1: Int, val c2: Int, val t0: Long,
    val pid: Int?,
    val box: RectF,
    val bones: FloatArray?,
    val seed: Int
) {
    /**
     * Duration is in milliseconds by style; unknown styles get 1200.
     */
    val dur = when (style) { "embers" -> 1300L; "vortex", "nova" -> 1350L; else -> 1200L }
    val hot = Fx.lerp(c2, Color.WHITE, 0.6f)
    val n = 150
    /**
     * The fields below draw from r in declaration order, so reordering them or adding a draw
     * changes every later value for a given seed.
     */
    private val r = Random(seed.toLong())
    val ang = FloatArray(n) { (r.nextFloat() * 2 * Math.PI).toFloat() }
    val spd = FloatArray(n) { r.nextFloat() }
    val size = FloatArray(n) { r.nextFloat() }
    val delay = FloatArray(n) { r.nextFloat() }
    val life = FloatArray(n) { r.nextFloat() }
    val spin = FloatArray(n) { r.nextFloat() * 2 - 1 }
    // Secondary bursts.
    val nb = 4
    val bAng = FloatArray(nb) { (r.nextFloat() * 2 * Math.PI).toFloat() }
    /**
     * Burst distances fall in [0.35, 0.85).
     */
    val bDist = FloatArray(nb) { r.nextFloat() * 0.5f + 0.35f }
    val bDelay = FloatArray(nb) { r.nextFloat() }
    val bSize = FloatArray(nb) { r.nextFloat() }

    /** Color for particle [i]: rotates through c1, c2 and hot. */
    fun col(i: Int): Int = when (i % 3) { 0 -> c1; 1 -> c2; else -> hot }
}
