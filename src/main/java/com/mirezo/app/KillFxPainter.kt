/*
 * Draws one frame of a kill effect around a target box. draw turns the effect's start time into
 * elapsed seconds and overall progress, then derives a centre and a base radius R from the box. It
 * sets additive blending and round caps on the shared Paint and hands off to one style routine
 * based on fx.style. Each style layers the same building blocks: tinted sprite frames, gradient
 * flashes, flicker glow, chromatic shock rings, secondary bursts, wisps and spec-driven particles,
 * all placed from the per-particle arrays on KillFx. The Paint, Path and this object's scratch
 * fields are reused across calls, so every helper sets the style, width and colour it needs before
 * drawing.
 */
package com.mirezo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import java.util.Random
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Kreslí efekty eliminácie: burst, lightning, nova, shatter, embers.
 * Štýl "vortex" sa kreslí ako nova; neznámy štýl ako burst.
 */
object KillFxPainter {

    // ── particle specs ──
    private val BURST_STREAK = PSpec(0, 72, 0f, 3.5f, 8.5f, 4.2f, 1.4f, 0.35f, 0.8f)
    /**
     * Specs only take effect through particles(). BURST_STREAK and BURST_DOTS are drawn by both
     * burst and nova.
     */
    private val BURST_DOTS = PSpec(72, 112, 0.02f, 1.4f, 4.2f, 2.6f, 2.4f, 0.55f, 1.05f, 1.0f, streak = false, twinkle = true, head = true)

    /**
     * Shatter's particle layers are drawn after its hand-built cracks and shards: twinkling
     * glitter heads first, then long streaks.
     */
    private val SHATTER_GLITTER = PSpec(46, 100, 0.03f, 1.0f, 3.6f, 3.0f, 0.8f, 0.50f, 1.0f, 0.9f, streak = false, twinkle = true, head = true)
    private val SHATTER_STREAK = PSpec(100, 130, 0f, 4.5f, 9.5f, 5.0f, 0.6f, 0.25f, 0.55f, 0.7f)

    /**
     * swirl turns each particle's launch direction by adding a perpendicular component (see
     * particles()). These two layers are drawn only in vortex's post-0.4 s release.
     */
    private val VORTEX_POP = PSpec(64, 124, 0.4f, 3.0f, 7.5f, 3.6f, 0.8f, 0.35f, 0.75f, swirl = 0.6f)
    private val VORTEX_DOTS = PSpec(124, 140, 0.42f, 1.2f, 3.0f, 2.4f, 1.2f, 0.45f, 0.8f, streak = false, twinkle = true, head = true)

    /**
     * dSpread scales each particle's fx.delay, so a small value keeps these sparks launching
     * almost together.
     */
    private val LIGHT_SPARKS1 = PSpec(0, 60, 0.0f, 4.0f, 10f, 6.0f, 0.6f, 0.20f, 0.50f, 0.85f, dSpread = 0.12f)
    private val LIGHT_SPARKS2 = PSpec(60, 100, 0.20f, 3.5f, 8.0f, 6.0f, 0.6f, 0.20f, 0.45f, 0.80f, dSpread = 0.10f)

    /**
     * The ember layers set heat, so particles() colours them by age from fx.hot through fx.c2 to
     * fx.c1 instead of using fx.col(i). cone aims them around straight up rather than in all
     * directions, and EMBER_FLOAT's sway adds sideways drift that grows over its life.
     */
    private val EMBER_FOUNTAIN = PSpec(0, 80, 0.0f, 3.2f, 7.0f, 1.5f, 6.5f, 0.70f, 1.2f, twinkle = true, heat = true, cone = 0.8f, dSpread = 0.12f)
    private val EMBER_FLOAT = PSpec(80, 115, 0.05f, 0.8f, 2.2f, 1.2f, -0.6f, 0.8f, 1.2f, streak = false, twinkle = true, heat = true, head = true, cone = 1.4f, sway = 0.12f, dSpread = 0.2f)
    private val EMBER_SPARKS = PSpec(115, 140, 0.0f, 3.5f, 7.0f, 4.5f, 2.0f, 0.30f, 0.60f, heat = true)

    // Opakovane používaný cieľový rect pre drawBitmap snímkov KFX.
    private val boomRect = RectF()

    // Farby pre nova
    private val NOVA = intArrayOf(
        Color.rgb(255, 64, 190), Color.rgb(50, 215, 255),
        Color.rgb(255, 215, 50), Color.rgb(150, 75, 255)
    )

    // Pomocné body pre stopu iskier vo vortex (zdieľané medzi volaniami).
    private val P0 = FloatArray(2)
    /**
     * P0..P2 are fixed two-slot buffers that vortex's inner pos() writes into, which avoids
     * allocating arrays per spark per frame. Their contents are valid only until the next pos()
     * call.
     */
    private val P1 = FloatArray(2)
    private val P2 = FloatArray(2)

    // Lightning flash frames: (start, duration, strength)
    private val FLASHES = arrayOf(
        Triple(0f, 0.16f, 1.00f), Triple(0.20f, 0.12f, 0.70f), Triple(0.45f, 0.10f, 0.50f)
    )

    /**
     * Vykreslí kill efekt. Vráti false, keď efekt skončil.
     */
    fun draw(c: Canvas, p: Paint, path: Path, dp: Float, fx: KillFx, now: Long): Boolean {
        // age is in milliseconds since fx.t0. An effect past fx.dur reports completion, and one
        // scheduled for the future (negative age) returns true without drawing.
        val age = (now - fx.t0).toFloat()
        if (age > fx.dur) return false
        if (age < 0f) return true // efekt ešte nezačal
        // t, in seconds, drives the style timelines, which are hard-coded in seconds. prog, from 0
        // to 1, drives fades tied to the whole duration.
        val t = age / 1000f
        val prog = age / fx.dur

        val box = fx.box
        val cx = box.centerX()
        val cy = box.top + box.height() * 0.42f
        // R scales every radius and velocity below: the larger of 60% of the width and 30% of the
        // height, clamped to 36..200 dp. Example: a 100 x 200 px box at dp = 2 gives max(60, 60) =
        // 60, which is raised to the 72 px minimum.
        val R = (maxOf(box.width() * 0.60f, box.height() * 0.30f)).coerceIn(36f * dp, 200f * dp)

        p.shader = null
        p.pathEffect = null
        // Every style draws with the Fx.ADD transfer mode set here; none of the routines touch
        // xfermode themselves.
        p.xfermode = Fx.ADD
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND

        // Any unrecognised style string falls to the else branch and draws as burst.
        when (fx.style) {
            "embers" -> embers(c, p, path, dp, fx, cx, cy, R, t, prog)
            "vortex" -> nova(c, p, dp, fx, cx, cy, R, t, prog)
            "nova" -> nova(c, p, dp, fx, cx, cy, R, t, prog)
            "lightning" -> lightning(c, p, path, dp, fx, cx, cy, R, t, prog, age)
            "shatter" -> shatter(c, p, path, dp, fx, cx, cy, R, t, prog)
            else -> burst(c, p, dp, fx, cx, cy, R, t, prog)
        }

        // The Paint goes back to defaults so the caller's later drawing carries no transfer mode,
        // shader or round caps. Colour and stroke width are left as the last routine set them.
        p.xfermode = null
        p.shader = null
        p.style = Paint.Style.FILL
        p.strokeCap = Paint.Cap.BUTT
        p.strokeJoin = Paint.Join.MITER
        return true
    }

    // ── shared helpers ────────────────────────────────────────────────────────

    private fun flash(c: Canvas, p: Paint, fx: KillFx, x: Float, y: Float, r: Float, a: Float) {
        // Skips invisible flashes and tiny radii, which also avoids handing RadialGradient a
        // non-positive radius, which it rejects.
        if (a <= 0.01f || r <= 1f) return
        p.style = Paint.Style.FILL
        // The gradient runs white at the centre, fx.c2 at 18% of the radius and fx.c1 at 50%, then
        // transparent at the edge. Each stop's alpha is scaled from a.
        p.shader = RadialGradient(
            x, y, r,
            intArrayOf(
                Fx.a(a, Color.WHITE), Fx.a(a * 0.85f, fx.c2),
                Fx.a(a * 0.45f, fx.c1), Color.TRANSPARENT
            ),
            floatArrayOf(0f, 0.18f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        c.drawCircle(x, y, r, p)
        // Clearing the shader keeps later solid-colour draws on the shared Paint from picking up
        // this gradient.
        p.shader = null
    }

    private fun flicker(c: Canvas, p: Paint, col: Int, x: Float, y: Float, R: Float, t: Float, prog: Float, k: Float) {
        // The product of two unrelated sines gives an irregular flicker between 0.5 and 1.0.
        val flick = 0.75f + 0.25f * sin(t * 97f) * sin(t * 41f + 1.3f)
        // Intensity falls with the square of remaining progress, so at prog 0.5 the glow is a
        // quarter of k times the flicker.
        val rest = 1f - prog
        Fx.glow(c, p, x, y, R * 3.0f, col, k * rest * rest * flick)
    }

    /**
     * The ring is built in layers: a faint halo four times w wide, an fx.c1 ring just outside r
     * and an fx.c2 ring just inside (never below radius 1). A thin white line sits on r itself.
     */
    private fun chromaRing(c: Canvas, p: Paint, fx: KillFx, x: Float, y: Float, r: Float, w: Float, a: Float) {
        if (a <= 0.01f || r <= 1f) return
        p.style = Paint.Style.STROKE
        p.strokeWidth = w * 4f
        p.color = Fx.a(a * 0.18f, fx.c1)
        c.drawCircle(x, y, r, p)
        p.strokeWidth = w
        p.color = Fx.a(a * 0.8f, fx.c1); c.drawCircle(x, y, r + w * 0.9f, p)
        p.color = Fx.a(a * 0.8f, fx.c2); c.drawCircle(x, y, maxOf(1f, r - w * 0.9f), p)
        p.strokeWidth = w * 0.55f
        p.color = Fx.a(a, Color.WHITE); c.drawCircle(x, y, r, p)
    }

    private fun wave(c: Canvas, p: Paint, dp: Float, fx: KillFx, x: Float, y: Float, R: Float, t: Float, t0: Float, life: Float, rMax: Float, w0: Float) {
        // u maps the wave's window [t0, t0 + life] onto 0..1; outside that window nothing is
        // drawn.
        val u = (t - t0) / life
        if (u < 0f || u > 1f) return
        val inv = 1f - u
        // Radius eases from 0.15 R out to (0.15 + rMax) R, the stroke thins from (0.8 + w0) dp to
        // 0.8 dp, and alpha falls as inv^1.5. Example: burst's first wave (life 0.55, w0 7) at t =
        // 0.275 has u = 0.5, a width of 4.3 dp and an alpha of about 0.35.
        chromaRing(c, p, fx, x, y, R * (0.15f + rMax * Fx.easeOut(u)), (0.8f + w0 * inv) * dp, inv * sqrt(inv))
    }

    private fun particles(c: Canvas, p: Paint, dp: Float, fx: KillFx, x: Float, y: Float, R: Float, t: Float, s: PSpec) {
        val gy = R * s.grav
        // The spec's upper index is capped at fx.n, so an effect with fewer particles simply draws
        // fewer.
        val last = minOf(s.i1, fx.n)
        for (i in s.i0 until last) {
            // Each particle starts later by its fx.delay scaled by dSpread. It is skipped before
            // that start and after its lifetime.
            val age = t - s.t0 - fx.delay[i] * s.dSpread
            if (age < 0f) continue
            val L = (s.lMin + (s.lMax - s.lMin) * fx.life[i])
            val u = age / L
            if (u > 1f) continue
            // With a non-negative cone, fx.ang becomes an offset around straight up (-π/2): an
            // angle of π points exactly up, and the spread is scaled by cone. A negative cone
            // keeps the raw angle for an all-round burst.
            val ang = if (s.cone >= 0f) {
                -Math.PI.toFloat() / 2f + (fx.ang[i] / Math.PI.toFloat() - 1f) * s.cone
            } else fx.ang[i]
            var dx = cos(ang); var dy = sin(ang)
            // swirl adds a perpendicular component without renormalising, which both turns the
            // launch direction by atan(swirl) and lengthens it by sqrt(1 + swirl²).
            if (s.swirl != 0f) { val nx = dx - s.swirl * dy; val ny = dy + s.swirl * dx; dx = nx; dy = ny }
            val v = R * (s.vMin + (s.vMax - s.vMin) * fx.spd[i])
            // Motion uses exponential drag: speed v·e^(-drag·age) integrates to v(1 − e)/drag, so
            // particles slow toward a maximum reach of v/drag. Example: drag 4 at age 0.25 s gives
            // e ≈ 0.37 and a distance of about 0.16 v.
            val e = exp(-s.drag * age)
            val dist = v * (1f - e) / s.drag
            var px = x + dx * dist
            // Gravity is added separately as ½·g·age² with g = R·grav. Positive y points down on
            // Canvas, so a negative grav makes particles rise.
            val py = y + dy * dist + 0.5f * gy * age * age
            // Sway oscillates at 7 rad/s with a phase taken from the particle's angle. It grows
            // with u, so it is zero at launch.
            if (s.sway > 0f) px += sin(age * 7f + fx.ang[i]) * R * s.sway * u
            // Alpha falls as (1 − u)^1.5, steeper than linear near the end of life.
            val fade = (1f - u) * sqrt(1f - u)
            val col = if (s.heat) {
                // Heat colouring goes from fx.hot to fx.c2 over the first 40% of life, then from
                // fx.c2 to fx.c1 over the rest.
                if (u < 0.4f) Fx.lerp(fx.hot, fx.c2, u / 0.4f)
                else Fx.lerp(fx.c2, fx.c1, (u - 0.4f) / 0.6f)
            } else fx.col(i)
            // Twinkle swings between 0.1 and 1.0 with a phase that depends on the index, so
            // neighbouring particles do not pulse together.
            val tw = if (s.twinkle) 0.55f + 0.45f * sin(age * 38f + i * 1.7f) else 1f

            // streak: line behind the particle along its flight direction
            if (s.streak) {
                // The tail extends back along the particle's current velocity times sl: v·e
                // horizontally, and v·e·dy plus gravity's g·age vertically. Streaks therefore
                // shorten as drag slows the particle.
                val sl = (1f + fx.size[i]) * 0.035f
                val tx = px - dx * v * e * sl
                val ty = py - (dy * v * e + age * gy) * sl
                val w = dp * (1f + fx.size[i] * 1.8f) * s.w * (1f - u * 0.5f)
                p.style = Paint.Style.STROKE
                // A wide faint pass at 3.2 times the width goes under a narrow pass tinted 35%
                // toward white, giving a glowing-line look.
                p.strokeWidth = w * 3.2f
                p.color = Fx.a(fade * 0.26f * tw, col)
                c.drawLine(tx, ty, px, py, p)
                p.strokeWidth = w
                p.color = Fx.a(fade * tw, Fx.lerp(col, Color.WHITE, 0.35f))
                c.drawLine(tx, ty, px, py, p)
            }
            if (s.head) {
                // Heads are three concentric circles (a 3x halo, a 1.7x glow and a whitened core),
                // each shrinking by up to 40% over life.
                val r = dp * (1.4f + fx.size[i] * 2.2f) * s.w * (1f - u * 0.4f)
                p.style = Paint.Style.FILL
                p.color = Fx.a(fade * 0.16f * tw, col); c.drawCircle(px, py, r * 3f, p)
                p.color = Fx.a(fade * 0.42f * tw, col); c.drawCircle(px, py, r * 1.7f, p)
                p.color = Fx.a(fade * tw, Fx.lerp(col, Color.WHITE, 0.4f)); c.drawCircle(px, py, r, p)
            }
        }
    }

    /**
     * Animovaný výbuch zo snímkov KFX (16 snímkov base + jadro). Snímky sa
     * prelínajú podľa času [t] v rámci [length], obarvené cez LightingColorFilter
     * ([glowCol] pre base, [coreCol] pre jadro), otočené o [rot] stupňov a
     * zoslabené faktorom [k].
     */
    private fun boom(
        c: Canvas, p: Paint, x: Float, y: Float, size: Float, t: Float, length: Float, rot: Float, glowCol: Int,
        coreCol: Int, k: Float = 1f
    ) {
        val base = KfxSheet.base
        val core = KfxSheet.core
        // Nothing is drawn when no frames are loaded or t lies outside [0, length), so staggered
        // calls with a negative t do nothing until their start.
        if (base.isEmpty() || t < 0f || t >= length) return
        val pf = t / length  // plynulý postup 0..1 cez celý efekt
        // pf·15 picks a pair of adjacent frames out of 16, and blend cross-fades between them.
        // Example: pf 0.5 gives 7.5, so frames 7 and 8 each draw at half weight. At the very end
        // both indices clamp to 15.
        val fIdx = (pf * 15f).toInt().coerceAtMost(15)
        val fb = minOf(15, fIdx + 1)
        val blend = pf * 15f - fIdx
        // The sprite grows from 0.92 to 1.14 times size as the effect eases out.
        val r = size * (0.92f + 0.22f * Fx.easeOut(pf))
        boomRect.set(x - r, y - r, x + r, y + r)
        // The caller's shader is saved here and put back after drawing. Alpha ends at 255 and the
        // colour filter is cleared.
        val oldShader = p.shader
        p.shader = null
        p.style = Paint.Style.FILL
        // Rotation is about the sprite centre, so overlapping booms with different angles show
        // their frames turned differently.
        c.save(); c.rotate(rot, x, y)
        fun layer(bmp: Bitmap, col: Int, a: Float) {
            if (a <= 0.01f) return
            // LightingColorFilter multiplies each channel by col's RGB and adds nothing, so white
            // areas of a frame take on col and black stays black. col's alpha byte is masked off.
            p.colorFilter = LightingColorFilter(col and 0x00FFFFFF, 0)
            // Layer opacity comes from Paint alpha, clamped to 0..255, not from the colour.
            p.alpha = (a.coerceIn(0f, 1f) * 255f).toInt()
            c.drawBitmap(bmp, null, boomRect, p)
        }
        layer(base[fIdx], glowCol, (1f - blend) * k)
        layer(base[fb], glowCol, blend * k)
        // Core frames use the same frame pair and blend as the base but their own tint, and are
        // drawn over it.
        if (core.isNotEmpty()) {
            layer(core[fIdx], coreCol, (1f - blend) * k)
            layer(core[fb], coreCol, blend * k)
        }
        c.restore()
        p.colorFilter = null
        p.alpha = 255
        p.shader = oldShader
    }

    /**
     * NOVA — štyri sústredné výbuchy v farbách [NOVA], rozpínajúce sa kruhy,
     * sekundárne záblesky a častice.
     */
    private fun nova(c: Canvas, p: Paint, dp: Float, fx: KillFx, x: Float, y: Float, R: Float, t: Float, prog: Float) {
        // Rotation comes from the seed, so each effect keeps one fixed orientation for its whole
        // life. A negative seed gives a negative angle.
        val rot = (fx.seed % 360).toFloat()
        if (t < 0.08f) Fx.glow(c, p, x, y, R * 0.9f, Color.WHITE, 1f - t / 0.08f)
        flicker(c, p, NOVA[0], x, y, R, t, prog, 0.26f)
        // sústredné výbuchy: väčší prvý, menšie/kratšie za ním
        boom(c, p, x, y, R * 3.10f, t, 1.05f, rot, NOVA[3], Color.WHITE, 0.9f)
        // The later booms start 30, 50 and 70 ms after the first, each turned a further 75° and
        // smaller, shorter and dimmer, so their frames never line up.
        boom(c, p, x, y, R * 2.60f, t - 0.030f, 1.00f, rot + 75f, NOVA[0], Color.WHITE, 0.85f)
        boom(c, p, x, y, R * 2.20f, t - 0.050f, 0.95f, rot + 150f, NOVA[1], Color.WHITE, 0.80f)
        boom(c, p, x, y, R * 1.70f, t - 0.070f, 0.90f, rot + 225f, NOVA[2], Color.WHITE, 0.75f)
        // štyri rozpínajúce sa farebné kruhy
        for (i in 0..3) {
            // Ring i starts 50 ms after ring i − 1 and lasts 0.6 s. Its final radius shrinks by
            // 0.35 R per ring, from 2.9 R for ring 0 to 1.85 R for ring 3.
            val u = (t - 0.05f * i) / 0.60f
            if (u < 0f || u > 1f) continue
            val rad = R * (0.30f + (2.6f - 0.35f * i) * Fx.easeOut(u))
            p.style = Paint.Style.STROKE
            p.strokeWidth = dp * (1f + 6f * (1f - u))
            p.color = Fx.a(0.85f * (1f - u), NOVA[i]); c.drawCircle(x, y, rad, p)
            // A thin white line drawn over each coloured ring keeps its edge visible as the colour
            // fades.
            p.strokeWidth = dp * 1.4f; p.color = Fx.a((1f - u) * 0.7f, Color.WHITE); c.drawCircle(x, y, rad, p)
        }
        // sekundárne záblesky + častice
        secondary(c, p, dp, fx, x, y, R, t, 0f, 1.1f)
        particles(c, p, dp, fx, x, y, R, t, BURST_STREAK)
        particles(c, p, dp, fx, x, y, R, t, BURST_DOTS)
    }

    // ── SHARED: sekundárne záblesky okolo stredu ──────────────────────────────
    private fun secondary(c: Canvas, p: Paint, dp: Float, fx: KillFx, x: Float, y: Float, R: Float, t: Float, tOff: Float, k: Float) {
        for (i in 0 until fx.nb) {
            // Each of the fx.nb side bursts waits tOff + 0.08 s plus bDelay × 0.3 s, then plays
            // for 0.3 s.
            val u = (t - tOff - 0.08f - fx.bDelay[i] * 0.3f) / 0.30f
            if (u < 0f || u > 1f) continue
            val bx = x + cos(fx.bAng[i]) * R * fx.bDist[i]
            // Burst positions lie bDist × R from the centre in direction bAng, on an ellipse
            // flattened to 80% vertically.
            val by = y + sin(fx.bAng[i]) * R * fx.bDist[i] * 0.8f
            // The flash radius eases from 0.5 to 1.2 times 0.42 R, scaled by the burst's size and
            // by k, which lets each style enlarge or shrink them.
            val rad = R * 0.42f * (0.5f + 0.7f * Fx.easeOut(u)) * (0.6f + 0.6f * fx.bSize[i]) * k
            flash(c, p, fx, bx, by, rad, (1f - u) * (1f - u) * 0.9f)
            p.style = Paint.Style.STROKE
            p.strokeWidth = dp * (0.6f + 3f * (1f - u))
            p.color = Fx.a(0.8f * (1f - u), fx.c2); c.drawCircle(bx, by, R * (0.1f + 0.4f * Fx.easeOut(u)) * (0.6f + 0.6f * fx.bSize[i]) * k, p)
        }
    }

    private fun wisps(c: Canvas, p: Paint, fx: KillFx, x: Float, y: Float, R: Float, t: Float, t0: Float, cnt: Int, rise: Float, k: Float) {
        // Wisps always use the per-particle slots 140..149. A cnt above 10 is capped, so the loop
        // never reads past index 149.
        val start = 140; val endi = minOf(start + cnt, fx.n)
        for (i in start until endi) {
            val age = t - t0 - fx.delay[i] * 0.15f
            if (age < 0f) continue
            // Each wisp lives 0.7 s plus 0.4 × fx.life seconds.
            val u = age / (0.7f + fx.life[i] * 0.4f)
            if (u > 1f) continue
            val ang = fx.ang[i]; val d = R * (0.35f + fx.spd[i] * 0.7f) * Fx.easeOut(u)
            // Wisps drift out on an ellipse flattened to 70% vertically and rise by rise × R over
            // their life.
            val px = x + cos(ang) * d; val py = y + sin(ang) * d * 0.7f - R * rise * u
            // Alpha k·sin(uπ) is zero at birth and at death and peaks mid-life, so wisps fade both
            // in and out. The glow radius widens from 0.7 to 1.6 times its base.
            Fx.glow(c, p, px, py, R * (0.22f + fx.size[i] * 0.25f) * (0.7f + 0.9f * u), Fx.lerp(fx.c1, fx.c2, fx.size[i]), k * sin(u * Math.PI.toFloat()))
        }
    }

    // ── BURST ────────────────────────────────────────────────────────────────
    private fun burst(c: Canvas, p: Paint, dp: Float, fx: KillFx, x: Float, y: Float, R: Float, t: Float, prog: Float) {
        // výbuch obarvený fx.c1, jadro fx.hot
        boom(c, p, x, y, R * 2.4f, t, 0.95f, (fx.seed % 360).toFloat(), fx.c1, fx.hot)
        // After the sprite, the layers are a flicker glow and rising wisps, then a 0.24 s
        // expanding flash and a 70 ms white pop at the core.
        flicker(c, p, fx.c1, x, y, R, t, prog, 0.22f)
        wisps(c, p, fx, x, y, R, t, 0.10f, 8, 0.35f, 0.2f)
        if (t < 0.24f) {
            val s = t / 0.24f
            flash(c, p, fx, x, y, R * (0.55f + 1.05f * Fx.easeOut(s)), (1f - s) * sqrt(1f - s))
        }
        if (t < 0.07f) Fx.glow(c, p, x, y, R * 0.35f, Color.WHITE, 1f - t / 0.07f)
        // Three shock rings start at 0, 60 and 130 ms, each reaching less far and drawn thinner
        // than the one before.
        wave(c, p, dp, fx, x, y, R, t, 0f, 0.55f, 2.1f, 7f)
        wave(c, p, dp, fx, x, y, R, t, 0.06f, 0.60f, 1.6f, 5f)
        wave(c, p, dp, fx, x, y, R, t, 0.13f, 0.50f, 1.15f, 3f)
        // Secondary bursts and particles come last so they draw over the rings.
        secondary(c, p, dp, fx, x, y, R, t, 0f, 1f)
        particles(c, p, dp, fx, x, y, R, t, BURST_STREAK)
        particles(c, p, dp, fx, x, y, R, t, BURST_DOTS)
    }

    // ── SHATTER ──────────────────────────────────────────────────────────────
    private fun shatter(c: Canvas, p: Paint, path: Path, dp: Float, fx: KillFx, x: Float, y: Float, R: Float, t: Float, prog: Float) {
        // výbuch obarvený fx.c2, biele jadro
        boom(c, p, x, y, R * 2.0f, t, 0.85f, (fx.seed % 360).toFloat(), fx.c2, Color.WHITE, 0.85f)
        flicker(c, p, fx.c2, x, y, R, t, prog, 0.18f)
        wisps(c, p, fx, x, y, R, t, 0.08f, 5, 0.15f, 0.16f)
        if (t < 0.20f) {
            val s = t / 0.20f
            flash(c, p, fx, x, y, R * (0.5f + 0.9f * Fx.easeOut(s)), (1f - s) * sqrt(1f - s))
        }
        // Cracks show only for the first 0.4 s. They reach full length by 0.1 s while fully
        // opaque, then fade linearly to zero by 0.38 s.
        if (t < 0.40f) {
            val crack = Fx.easeOut(t / 0.10f)
            val alpha = if (t < 0.10f) 1f else maxOf(0f, 1f - (t - 0.10f) / 0.28f)
            for (i in 0 until 10) {
                // Crack data comes from per-particle slots 130..139, separate from the shards
                // (0..45) and the wisps (140..149).
                val ang = fx.ang[130 + i]
                val ca = cos(ang); val sa = sin(ang)
                // Cracks keep lengthening slightly, by 25% per second, after reaching full size.
                val len = R * (0.7f + fx.size[130 + i] * 0.9f) * crack * (1f + 0.25f * t)
                val halfW = R * 0.07f * (0.6f + fx.size[130 + i])
                // Each crack is a kite: from the centre to two shoulders at 35% of its length,
                // pushed ±halfW along the perpendicular (−sin, cos), meeting at the tip.
                val tipx = x + ca * len * 0.35f; val tipy = y + sa * len * 0.35f
                path.reset(); path.moveTo(x, y)
                path.lineTo(tipx - sa * halfW, tipy + ca * halfW)
                path.lineTo(x + ca * len, y + sa * len)
                path.lineTo(tipx + sa * halfW, tipy - ca * halfW)
                path.close()
                p.style = Paint.Style.FILL
                // Even cracks fill with fx.c2 and odd ones with fx.c1, and each gets a white
                // outline on top.
                p.color = Fx.a(alpha * 0.55f, if (i % 2 == 0) fx.c2 else fx.c1); c.drawPath(path, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = dp * 1.2f
                p.color = Fx.a(alpha * 0.9f, Color.WHITE); c.drawPath(path, p)
            }
        }
        wave(c, p, dp, fx, x, y, R, t, 0f, 0.45f, 1.9f, 4f)
        wave(c, p, dp, fx, x, y, R, t, 0.05f, 0.50f, 1.3f, 2f)
        secondary(c, p, dp, fx, x, y, R, t, 0f, 0.8f)
        // drobné rotujúce črepy
        for (i in 0 until 46) {
            // Shards use slots 0..45 and launch 30 ms in, with a small stagger per shard.
            val age = t - 0.03f - fx.delay[i] * 0.04f
            if (age < 0f) continue
            val u = age / (0.65f + fx.life[i] * 0.5f)
            if (u > 1f) continue
            val ang = fx.ang[i]; val v = R * (2.2f + fx.spd[i] * 4.3f)
            // This uses the same drag model as particles(), with a fixed drag of 2.6 and a gravity
            // of 2.8 R written as R·0.5·2.8·age².
            val e = exp(-2.6f * age)
            val d0 = v * (1f - e) / 2.6f
            val px = x + cos(ang) * d0; val py = y + sin(ang) * d0 + R * 0.5f * 2.8f * age * age
            // The spin rate is fx.spin × 14 rad/s added to the travel angle, so shards tumble as
            // they fly.
            val rot = ang + fx.spin[i] * 14f * age
            val sz = dp * (5f + fx.size[i] * 11f) * (1f - u * 0.35f)
            val fade = (1f - u) * sqrt(1f - u)
            // The glint uses |sin|, keeping the white outline's alpha between 0.45 and 1.0 and
            // flashing as the shard turns.
            val tw = 0.45f + 0.55f * abs(sin(rot * 1.5f + i))
            // štvoruholníkový črep otočený o rot
            val cr = cos(rot); val sr = sin(rot)
            path.reset()
            // The quad is a long diamond along rot: 1.6 × sz ahead, 0.7 × sz behind and 0.45 × sz
            // to each side.
            path.moveTo(px + cr * sz * 1.6f, py + sr * sz * 1.6f)
            path.lineTo(px - sr * sz * 0.45f, py + cr * sz * 0.45f)
            path.lineTo(px - cr * sz * 0.7f, py - sr * sz * 0.7f)
            path.lineTo(px + sr * sz * 0.45f, py - cr * sz * 0.45f)
            path.close()
            val col = if (i % 2 == 0) fx.c1 else fx.c2
            p.style = Paint.Style.FILL
            p.color = Fx.a(fade * 0.14f, col); c.drawCircle(px, py, sz * 2.0f, p)
            p.color = Fx.a(fade * 0.7f, col); c.drawPath(path, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = dp * 1.0f
            p.color = Fx.a(fade * tw, Color.WHITE); c.drawPath(path, p)
        }
        particles(c, p, dp, fx, x, y, R, t, SHATTER_GLITTER)
        particles(c, p, dp, fx, x, y, R, t, SHATTER_STREAK)
    }

    // ── VORTEX — špirála energie ─────────────────────────────────────────────
    private fun vortex(c: Canvas, p: Paint, path: Path, dp: Float, fx: KillFx, x: Float, y: Float, R: Float, t: Float, prog: Float) {
        flicker(c, p, fx.c1, x, y, R, t, prog, 0.20f)
        if (t < 0.12f) flash(c, p, fx, x, y, R * 0.6f, (1f - t / 0.12f) * 0.8f)
        // Everything tied to the spiral holds full strength until 55% progress, then fades
        // linearly to zero at the end.
        val fadeOut = if (prog < 0.55f) 1f else maxOf(0f, 1f - (prog - 0.55f) / 0.45f)
        if (t < 0.4f) {
            val r = t / 0.4f
            Fx.glow(c, p, x, y, R * (0.25f + 0.35f * r), fx.c1, 0.35f + 0.4f * r)
            Fx.glow(c, p, x, y, R * (0.10f + 0.12f * r), fx.hot, 0.5f + 0.5f * r)
        }
        // Rotation eases out as (1 − e^(−2t)) × 7.7 radians, so the arms spin fast at first and
        // then settle toward 7.7.
        val rot = (1f - exp(-2.0f * t)) * 7.0f / 2.0f * 2.2f
        val rMax = R * (0.5f + 1.3f * Fx.easeOut(t / 1.0f))
        // 3 zakrivené ramená
        for (arm in 0 until 3) {
            // The three arms sit 120° apart. Each is a 14-point polyline sweeping 2.6 rad while
            // its radius grows from 0.15 to 1.0 of rMax, flattened to 85% vertically.
            val base = arm * 2f * Math.PI.toFloat() / 3f + rot
            path.reset()
            for (k in 0..13) {
                val u = k / 13f
                val rr = rMax * (0.15f + 0.85f * u)
                val ang = base + u * 2.6f
                val px = x + cos(ang) * rr; val py = y + sin(ang) * rr * 0.85f
                if (k == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            p.style = Paint.Style.STROKE
            p.strokeWidth = dp * 7f; p.color = Fx.a(fadeOut * 0.22f, fx.c1); c.drawPath(path, p)
            p.strokeWidth = dp * 2.4f; p.color = Fx.a(fadeOut * 0.75f, fx.c2); c.drawPath(path, p)
            p.strokeWidth = dp * 1.0f; p.color = Fx.a(fadeOut * 0.8f, Color.WHITE); c.drawPath(path, p)
        }
        // iskry po špirále so stopou
        p.style = Paint.Style.STROKE
        for (i in 0 until 64) {
            val age = t - fx.delay[i] * 0.05f
            if (age < 0f) continue
            // The direction of each spark's orbit is chosen by comparing its fx.spin with −0.6.
            val dir = if (fx.spin[i] > -0.6f) 1f else -1f
            fun pos(a: Float, out: FloatArray) {
                val rr = R * (0.2f + fx.size[i] * 0.25f + (1f + fx.spd[i] * 0.8f) * Fx.easeOut(a / 1.1f))
                val e = exp(-2.2f * a)
                val spin = dir * 9f * (1f - e) / 2.2f * (0.8f + fx.spd[i] * 0.4f)
                val an = fx.ang[i] + spin
                out[0] = x + cos(an) * rr; out[1] = y + sin(an) * rr * 0.85f
            }
            // Sampling the same path at age, 35 ms earlier and 70 ms earlier gives a three-point
            // trail. pos() writes these points into the shared P0..P2 buffers.
            val s0 = P0; pos(age, s0)
            val s1 = P1; pos(maxOf(0f, age - 0.035f), s1)
            val s2 = P2; pos(maxOf(0f, age - 0.07f), s2)
            // Sparks fade in over their first 80 ms and follow the spiral's late fade-out.
            val alpha = minOf(1f, age / 0.08f) * fadeOut
            if (alpha <= 0.01f) continue
            path.reset(); path.moveTo(s2[0], s2[1]); path.lineTo(s1[0], s1[1]); path.lineTo(s0[0], s0[1])
            val col = fx.col(i)
            p.strokeWidth = dp * (1.2f + fx.size[i] * 2f) * 2.6f; p.color = Fx.a(alpha * 0.22f, col); c.drawPath(path, p)
            p.strokeWidth = dp * (1.2f + fx.size[i] * 2f); p.color = Fx.a(alpha, Fx.lerp(col, Color.WHITE, 0.3f)); c.drawPath(path, p)
        }
        // From 0.4 s the spiral releases a burst: a 0.3 s flash, two rings, secondary bursts
        // offset by 0.35 s, wisps and the swirl particles.
        if (t >= 0.4f) {
            val bt = (t - 0.4f) / 0.30f
            if (bt <= 1f) flash(c, p, fx, x, y, R * (0.6f + 1.2f * Fx.easeOut(bt)), (1f - bt) * sqrt(1f - bt))
            wave(c, p, dp, fx, x, y, R, t, 0.4f, 0.5f, 2.0f, 7f)
            wave(c, p, dp, fx, x, y, R, t, 0.46f, 0.5f, 1.4f, 4f)
            secondary(c, p, dp, fx, x, y, R, t, 0.35f, 0.9f)
            wisps(c, p, fx, x, y, R, t, 0.42f, 6, 0.25f, 0.2f)
            particles(c, p, dp, fx, x, y, R, t, VORTEX_POP)
            particles(c, p, dp, fx, x, y, R, t, VORTEX_DOTS)
        }
    }

    // ── LIGHTNING — blesky zo stredu ─────────────────────────────────────────
    private fun lightning(c: Canvas, p: Paint, path: Path, dp: Float, fx: KillFx, x: Float, y: Float, R: Float, t: Float, prog: Float, age: Float) {
        // výbuch obarvený fx.c1, biele jadro
        boom(c, p, x, y, R * 2.1f, t, 0.9f, (fx.seed % 360).toFloat(), fx.c1, Color.WHITE, 0.9f)
        // Time is cut into 45 ms slots, and the Random is rebuilt from the seed and the slot on
        // every frame. Bolt shapes therefore hold still within a slot and jump to a new shape at
        // the next. Example: age 100 ms falls in slot 2.
        val slot = (age / 45f).toInt()
        val rr = Random(fx.seed * 7919L + slot)
        // Odd slots dim everything to 72%, adding a strobe on top of the changing shapes.
        val flick = if (slot % 2 == 0) 1f else 0.72f
        // Bolts and core glows stay at full strength until 70% progress, then fade linearly to
        // zero.
        val fade = if (prog < 0.70f) 1f else maxOf(0f, 1f - (prog - 0.70f) / 0.30f)
        // rr values are drawn in a fixed order: this glow's jitter first, then bolt angles,
        // wobbles and forks. Adding or moving a draw changes every bolt shape that follows it.
        Fx.glow(c, p, x, y, R * 3.0f, fx.c2, (1f - prog) * 0.28f * (0.5f + rr.nextFloat() * 0.5f))
        wisps(c, p, fx, x, y, R, t, 0.05f, 5, 0.10f, 0.14f)
        // FLASHES holds (start in s, duration in s, strength) triples: three weakening flashes at
        // 0, 0.2 and 0.45 s, each growing from 0.8 R to 1.4 R.
        for ((fs, fd, fk) in FLASHES) {
            val u = (t - fs) / fd
            if (u in 0f..1f) flash(c, p, fx, x, y, R * (0.8f + 0.6f * u), (1f - u) * fk)
        }
        wave(c, p, dp, fx, x, y, R, t, 0f, 0.40f, 1.8f, 4f)
        wave(c, p, dp, fx, x, y, R, t, 0.20f, 0.40f, 1.3f, 3f)
        Fx.glow(c, p, x, y, R * (0.45f * (0.85f + 0.15f * sin(t * 60f))), fx.c2, fade * 0.6f)
        Fx.glow(c, p, x, y, R * 0.15f, Color.WHITE, fade * 0.8f * flick)
        // The bolt count drops from 7 to 5 at 35% progress and to 3 at 65%.
        val bolts = when { prog < 0.35f -> 7; prog < 0.65f -> 5; else -> 3 }
        // Bolts shoot out to full length over the first 90 ms.
        val boltA = Fx.easeOut(t / 0.09f)
        for (bIdx in 0 until bolts) {
            // Bolts are spaced evenly around the circle, each shifted by up to 0.8 rad.
            val base = bIdx * 2f * Math.PI.toFloat() / bolts + rr.nextFloat() * 0.8f
            val ca = cos(base); val sa = sin(base)
            val len = R * (1.1f + rr.nextFloat() * 0.8f) * boltA
            path.reset()
            var px = x; var py = y
            path.moveTo(x, y)
            for (k in 1..8) {
                val u = k / 8f
                // Each of the 8 points is pushed sideways along the perpendicular by up to ±0.16
                // R, narrowing to 70% of that at the tip.
                val wob = (rr.nextFloat() - 0.5f) * R * 0.32f * (1f - u * 0.3f)
                px = x + ca * len * u - sa * wob
                py = y + sa * len * u + ca * wob
                path.lineTo(px, py)
                // bočné vidlice
                if (k == 3 || (k == 5 && rr.nextBoolean())) {
                    // A fork always branches at point 3 and, with even odds, at point 5; that
                    // extra nextBoolean is drawn only when k is 5. The fork turns 0.4..1.0 rad to
                    // either side and is 0.25..0.5 R long.
                    val bbase = base + (if (rr.nextBoolean()) 1f else -1f) * (0.4f + rr.nextFloat() * 0.6f)
                    val bl = R * (0.25f + rr.nextFloat() * 0.25f) * boltA
                    path.lineTo(px + cos(bbase) * bl * 0.5f + (rr.nextFloat() - 0.5f) * R * 0.1f,
                        py + sin(bbase) * bl * 0.5f + (rr.nextFloat() - 0.5f) * R * 0.1f)
                    path.lineTo(px + cos(bbase) * bl, py + sin(bbase) * bl)
                    // moveTo returns to the branch point, so the main bolt continues from there
                    // instead of from the fork tip.
                    path.moveTo(px, py)
                }
            }
            p.style = Paint.Style.STROKE
            p.strokeWidth = dp * 9f; p.color = Fx.a(0.22f * fade * flick, fx.c1); c.drawPath(path, p)
            p.strokeWidth = dp * 3f; p.color = Fx.a(fade * 0.85f * flick, fx.c2); c.drawPath(path, p)
            p.strokeWidth = dp * 1.1f; p.color = Fx.a(fade * flick, Color.WHITE); c.drawPath(path, p)
            p.style = Paint.Style.FILL
            // px and py still hold the last main-bolt point because forks never update them, so
            // the tip glow sits at the bolt's end.
            p.color = Fx.a(fade * 0.35f * flick, fx.c2); c.drawCircle(px, py, dp * 6f, p)
            p.color = Fx.a(fade * 0.9f * flick, Color.WHITE); c.drawCircle(px, py, dp * 2.2f, p)
        }
        particles(c, p, dp, fx, x, y, R, t, LIGHT_SPARKS1)
        particles(c, p, dp, fx, x, y, R, t, LIGHT_SPARKS2)
    }

    // ── EMBERS — žeravý výbuch ───────────────────────────────────────────────
    private fun embers(c: Canvas, p: Paint, path: Path, dp: Float, fx: KillFx, x: Float, y: Float, R: Float, t: Float, prog: Float) {
        // výbuch obarvený fx.c1, jadro fx.hot
        boom(c, p, x, y, R * 2.3f, t, 1.0f, (fx.seed % 360).toFloat(), fx.c1, fx.hot)
        flicker(c, p, fx.c1, x, y, R, t, prog, 0.25f)
        wisps(c, p, fx, x, y, R, t, 0.15f, 6, 0.6f, 0.18f)
        if (t < 0.22f) {
            val s = t / 0.22f
            flash(c, p, fx, x, y, R * (0.5f + 0.9f * Fx.easeOut(s)), (1f - s) * sqrt(1f - s) * 0.95f)
        }
        wave(c, p, dp, fx, x, y, R, t, 0f, 0.50f, 1.7f, 6f)
        // 3 stúpajúce pretiahnuté žiary
        for (j in 0 until 3) {
            // Three glows start 80 ms apart and climb from 0.2 R to 1.1 R above the centre over
            // 0.7 s. Each is 0.1 R smaller than the one before, and the colour shifts from fx.c2
            // to fx.c1.
            val u = (t - 0.08f * j) / 0.70f
            if (u < 0f || u > 1f) continue
            val uu = Fx.easeOut(u)
            val py = y - R * (0.2f + 0.9f * uu)
            val pr = R * (0.45f - 0.1f * j)
            // Scaling the canvas 0.6 wide by 1.4 tall about the glow's centre stretches the round
            // glow into a tall ellipse. restore undoes the scale before the next draw.
            c.save(); c.scale(0.6f, 1.4f, x, py)
            Fx.glow(c, p, x, py, pr, Fx.lerp(fx.c2, fx.c1, u), 0.35f * (1f - u) * sqrt(1f - u))
            c.restore()
        }
        // zvlnené rozpínajúce sa kruhy
        for (side in 0 until 3) {
            // Rings start at 50, 170 and 290 ms and grow from 0.3 R to 1.9 R over 0.7 s.
            val u = (t - 0.05f - side * 0.12f) / 0.70f
            if (u < 0f || u > 1f) continue
            val span = R * (0.3f + 1.6f * Fx.easeOut(u))
            path.reset()
            for (k in 0..32) {
                val a = k / 32f * 2f * Math.PI.toFloat()
                // k = 0 and k = 32 land on the same angle, which closes the loop. The radius
                // ripples ±5% in 7 lobes whose phase advances at 25 rad/s and is offset per ring.
                val rr = span * (1f + 0.05f * sin(a * 7f + t * 25f + side))
                val qx = x + cos(a) * rr; val qy = y + sin(a) * rr * 0.9f
                if (k == 0) path.moveTo(qx, qy) else path.lineTo(qx, qy)
            }
            path.close()
            p.style = Paint.Style.STROKE
            val c1 = Fx.lerp(fx.c1, Color.WHITE, 0.25f)
            p.strokeWidth = dp * 8f; p.color = Fx.a((1f - u) * 0.08f, c1); c.drawPath(path, p)
            p.strokeWidth = dp * (0.8f + 2.5f * (1f - u)); p.color = Fx.a((1f - u) * 0.3f, c1); c.drawPath(path, p)
        }
        // Ember particles are drawn last, over all the glows: fountain first, then floaters, then
        // sparks.
        secondary(c, p, dp, fx, x, y, R, t, 0f, 0.7f)
        particles(c, p, dp, fx, x, y, R, t, EMBER_FOUNTAIN)
        particles(c, p, dp, fx, x, y, R, t, EMBER_FLOAT)
        particles(c, p, dp, fx, x, y, R, t, EMBER_SPARKS)
    }
}
