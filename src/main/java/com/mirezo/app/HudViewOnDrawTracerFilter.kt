/*
 * Wraps TracerPainter.draw as a predicate bound to one canvas, view and timestamp, negated so
 * finished tracers return true.
 */
package com.mirezo.app

import android.graphics.Canvas

/** Рисует трейсер; возвращает true, если он больше не рисуется. */
class HudViewOnDrawTracerFilter(private val canvas: Canvas, private val view: HudView, private val now: Long) :
    Function1<Tracer, Boolean> {
    override fun invoke(t: Tracer): Boolean = !TracerPainter.draw(canvas, view.p, view.path, view.dp, t, now)
}
