package com.mirezo.app

/**
 * Parámetros de un efecto de partículas.
 */
internal class PSpec(
    val i0: Int, val i1: Int, val t0: Float, val vMin: Float, val vMax: Float,
    val drag: Float, val grav: Float, val lMin: Float, val lMax: Float,
    val w: Float = 1f, val streak: Boolean = true, val head: Boolean = false,
    val heat: Boolean = false, val twinkle: Boolean = false,
    val cone: Float = -1f, val swirl: Float = 0f, val sway: Float = 0f,
    val dSpread: Float = .06f,
)
