/*
 * Wraps TracerPainter.drawSpark, which takes no path, as a predicate negated so finished sparks
 * return true.
 */
package com.mirezo.app

import android.graphics.Canvas

/** Рисует искру; возвращает true, если она больше не рисуется. */
class HudViewOnDrawSparkFilter(private val canvas: Canvas, private val view: HudView, private val now: Long) :
    Function1<Tracer, Boolean> {
    override fun invoke(t: Tracer): Boolean = !TracerPainter.drawSpark(canvas, view.p, view.dp, t, now)
}
