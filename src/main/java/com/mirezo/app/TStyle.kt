package com.mirezo.app

/** Parámetros de estilo de un trazo (vida, recorrido, estela, grosores, colores). */
internal class TStyle(val life: Float, val travel: Float, val tail: Float,
                      val glowW: Float, val coreW: Float,
                      val glow: Int, val mid: Int, val core: Int, val headR: Float,
                      val alpha: Float, val hotCore: Boolean)
