/*
 * Shared drawing helpers: alpha and color blending, two easing curves, parsing of six-digit hex
 * colors, and a radial glow disc. hex forces full alpha, so "#FF8800" gives 0xFFFF8800. ADD is a
 * single shared additive blend mode for callers to set on a Paint.
 */
package com.mirezo.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader

/** Paylaşılan grafik yardımcıları (renk/easing + bloom glow). */
object Fx {
    /** ADD modunda parlama-benzeri (bloom) toplamsal katman. */
    val ADD = PorterDuffXfermode(PorterDuff.Mode.ADD)

    /** Rengin alfasını 0f..1f oranıyla değiştirir. */
    fun a(alpha: Float, col: Int): Int = Color.argb(
        (alpha.coerceIn(0f, 1f) * 255).toInt(), Color.red(col), Color.green(col), Color.blue(col)
    )

    /**
     * Blends RGB per channel, with t clamped to 0..1, and always returns an opaque color; black to
     * white at 0.5 gives 127 per channel.
     */
    fun lerp(x: Int, y: Int, t: Float): Int {
        val tt = t.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(x) + (Color.red(y) - Color.red(x)) * tt).toInt(),
            (Color.green(x) + (Color.green(y) - Color.green(x)) * tt).toInt(),
            (Color.blue(x) + (Color.blue(y) - Color.blue(x)) * tt).toInt()
        )
    }

    /**
     * easeOut is 1 - (1 - t)^3 and easeIn is t^2; at t = 0.5 they give 0.875 and 0.25.
     */
    fun easeOut(t: Float): Float { val u = 1f - t.coerceIn(0f, 1f); return 1f - u * u * u }
    fun easeIn(t: Float): Float { val tt = t.coerceIn(0f, 1f); return tt * tt }

    /** "#RRGGBB" → renk (hata olursa verilen renge düşer). */
    fun hex(s: String?, def: Int): Int =
        s?.trim()?.removePrefix("#")?.takeIf { it.length == 6 }?.toLongOrNull(16)
            ?.let { (it or 0xFF000000L).toInt() } ?: def

    /** Radyal bloom: merkezde yoğun, dışa sönen parlama diski (on-demand shader). */
    fun glow(c: Canvas, p: Paint, x: Float, y: Float, r: Float, col: Int, alpha: Float) {
        // Nearly invisible or sub-pixel glows are skipped.
        if (alpha <= 0.01f || r <= 0.5f) return
        p.style = Paint.Style.FILL
        // A new gradient is built on every call, fading from col at the given alpha to fully
        // transparent at radius r.
        p.shader = RadialGradient(x, y, r, a(alpha, col), 0, Shader.TileMode.CLAMP)
        c.drawCircle(x, y, r, p)
        p.shader = null
    }
}
