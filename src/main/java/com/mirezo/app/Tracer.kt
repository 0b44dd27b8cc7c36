/*
 * Holds one shot trace's endpoints, start time, ammo kind, pellet flag and random seed.
 */
package com.mirezo.app

class Tracer(val x0: Float, val y0: Float, val x1: Float, val y1: Float,
             val t: Long, val ammo: String = "std", val pellet: Boolean = false,
             val seed: Float = Math.random().toFloat())   // semilla aleatoria por trazo
