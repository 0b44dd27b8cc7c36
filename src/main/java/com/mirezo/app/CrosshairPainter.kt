/*
 * Draws a crosshair of the configured shape at a point, first as a dark translucent outline and
 * then in the given color on top, so it stays visible on any background. Sizes come from
 * GameSettings crossSize and crossThickness scaled by dp, and spreadGap pushes the ring radius and
 * cross arms outward. The caller owns the Paint and Path: the path is reset on every call, and
 * several Paint fields are overwritten.
 */
package com.mirezo.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

/**
 * Nişan görselini (şekil + renk + koyu kontur, dolgusuz) çizer.
 * Çizim, dışarıdan verilen bir kalem (stroke) ve yeniden kullanılan bir Path üzerine yapılır.
 *
 *  - "circle": halka
 *  - "circle_dot": halka + merkez nokta
 *  - "dot": yalnızca merkez nokta
 *  - "chevron": tepesi merkezde, kolları aşağı açılan V
 *  - "cross_dot": artı + merkez nokta
 *  - diğerleri: dört iç boşluklu standart artı
 */
object CrosshairPainter {

    /**
     * @param ax,ay nişan merkezi (pikselde)
     * @param col   aksan/doldurma rengi (ARGB)
     * @param spreadGap ek merkez boşluğu (px)
     */
    fun draw(
        c: Canvas, p: Paint, path: Path, dp: Float, st: GameSettings,
        ax: Float, ay: Float, col: Int, spreadGap: Float
    ) {
        val sz = st.crossSize
        val wt = st.crossThickness * dp
        val out = Color.argb(150, 0, 0, 0)
        // The outline is 2dp wider than the colored stroke, leaving a 1dp dark border on each
        // side; crossThickness 2 at dp 3 gives wt 6px and outw 12px.
        val outw = 2f * dp + wt
        val shape = st.crossShape

        p.shader = null; p.xfermode = null
        p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND

        path.reset()
        when (shape) {
            "circle" -> path.addCircle(ax, ay, 8f * sz * dp + spreadGap, Path.Direction.CW)
            "circle_dot" -> path.addCircle(ax, ay, 8f * sz * dp + spreadGap, Path.Direction.CW)
            "dot" -> {}
            "chevron" -> {
                // The chevron's apex is the aim point. Its arms end 8 units left and right and 7
                // units lower, since y grows downward on Canvas; spreadGap does not change it.
                val u = 8f * sz * dp
                val v = 7f * sz * dp
                path.moveTo(ax - u, ay + v); path.lineTo(ax, ay); path.lineTo(ax + u, ay + v)
            }
            else -> {
                // Arms start g from the center and run len further; crossThickness 2, crossSize 1,
                // dp 3 and no spread give g = 15px and len = 27px. "cross_dot" and any unknown
                // shape land here.
                val g = (st.crossThickness + 3f) * sz * dp + spreadGap
                val len = 9f * sz * dp
                path.moveTo(ax - g - len, ay); path.lineTo(ax - g, ay)
                path.moveTo(ax + g, ay); path.lineTo(ax + g + len, ay)
                path.moveTo(ax, ay - g - len); path.lineTo(ax, ay - g)
                path.moveTo(ax, ay + g); path.lineTo(ax, ay + g + len)
            }
        }
        // Only "dot" leaves the path empty, so it skips both stroke passes and is drawn by the
        // fill block alone.
        if (!path.isEmpty) {
            p.style = Paint.Style.STROKE
            p.strokeWidth = outw; p.color = out; c.drawPath(path, p)
            p.strokeWidth = wt; p.color = col; c.drawPath(path, p)
        }
        if (shape == "circle_dot" || shape == "dot" || shape == "cross_dot") {
            // The dot grows with thickness: crossThickness 2, crossSize 1 and dp 3 give a 6px
            // radius, over a 9px dark disc.
            val r = (st.crossThickness * 0.6f + 0.8f) * sz * dp
            p.style = Paint.Style.FILL
            p.color = out; c.drawCircle(ax, ay, r + 1f * dp, p)
            p.color = col; c.drawCircle(ax, ay, r, p)
        }
        // Cap and join go back to Paint's defaults, so later strokes with this paint are not
        // rounded.
        p.strokeCap = Paint.Cap.BUTT; p.strokeJoin = Paint.Join.MITER
    }
}
