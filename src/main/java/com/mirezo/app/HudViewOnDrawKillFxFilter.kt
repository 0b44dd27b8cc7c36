/*
 * Wraps KillFxPainter.draw as a predicate bound to one canvas, view and timestamp, negated so
 * finished effects return true.
 */
package com.mirezo.app

import android.graphics.Canvas

/** Рисует эффект убийства; возвращает true, если он больше не рисуется. */
class HudViewOnDrawKillFxFilter(private val canvas: Canvas, private val view: HudView, private val now: Long) :
    Function1<KillFx, Boolean> {
    override fun invoke(f: KillFx): Boolean = !KillFxPainter.draw(canvas, view.p, view.path, view.dp, f, now)
}
