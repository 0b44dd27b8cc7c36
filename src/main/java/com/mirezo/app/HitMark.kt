package com.mirezo.app

// Marca de impacto de un disparo: tipo, instante, daño y si fue en la cabeza.
class HitMark(val shotId: String, var kind: Int, var t: Long, var dmg: Int = 0, var head: Boolean = false)
