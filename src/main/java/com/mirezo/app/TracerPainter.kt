/*
 * Renders bullet tracers and impact sparks onto an Android Canvas from Tracer records, using a
 * Paint and Path the caller supplies and reuses. draw takes a per-ammo style, moves a head from
 * (x0,y0) toward (x1,y1) with a tail behind it, then stacks three tapered quads and two glows at
 * the head. drawSpark bursts rays and a flash at (x1,y1). Both return false once the record
 * outlives its life, so the caller drops it.
 */
package com.mirezo.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/* ── Visuel du tracer : des traces lumineuses DENSES derrière les balles.
   Principe : un corps épais et très brillant (noyau blanc/chaud entouré
   de lueur), le tout sans aucune rayure ni segment — rien que de
   l'énergie qui file dans l'air. Chaque type de balle a sa signature :
   couleur, épaisseur, longueur et vitesse. */

object TracerPainter {

    /**
     * Unknown ammo strings fall to the default look. A pellet keeps the base colours and hotCore
     * but uses shorter timings, glowW scaled by 0.45 and coreW by 0.55.
     */
    private fun style(ammo: String, pellet: Boolean): TStyle {
        val base = when (ammo) {
            "slug" -> TStyle(150f, 92f, 0.28f, 10f, 2.8f,
                Color.rgb(255, 222, 176), Color.rgb(255, 236, 205), Color.rgb(255, 252, 242), 7f, 0.95f, false)
            "hp" -> TStyle(140f, 82f, 0.22f, 8f, 2f,
                Color.rgb(255, 118, 18), Color.rgb(255, 168, 66), Color.rgb(255, 236, 190), 8f, 1.0f, false)
            "ap" -> TStyle(175f, 100f, 0.40f, 12f, 3.4f,
                Color.rgb(255, 22, 12), Color.rgb(255, 52, 34), Color.rgb(255, 246, 240), 7.5f, 1.0f, true)
            else -> TStyle(160f, 95f, 0.32f, 7f, 1.7f,
                Color.rgb(255, 172, 64), Color.rgb(255, 212, 138), Color.rgb(255, 248, 226), 5f, 1.0f, false)
        }
        // Un grenaillage = des filets courts et rapides, pas un gros trait lourd
        return if (pellet) TStyle(110f, 66f, 0.16f,
            base.glowW * 0.45f, base.coreW * 0.55f, base.glow, base.mid, base.core, 2.6f, 0.55f, base.hotCore)
        else base
    }

    /**
     * The style's float life is truncated to Long.
     */
    fun life(t: Tracer): Long = style(t.ammo, t.pellet).life.toLong()

    /** Retourne false quand le tracer est éteint (à retirer de la liste). */
    fun draw(c: Canvas, p: Paint, path: Path, dp: Float, t: Tracer, now: Long): Boolean {
        val s = style(t.ammo, t.pellet)
        val age = (now - t.t).toFloat()
        // Past its life the tracer returns false for removal. Before its start time it returns
        // true and draws nothing.
        if (age > s.life) return false
        if (age < 0f) return true
        val dx = t.x1 - t.x0; val dy = t.y1 - t.y0
        val len = sqrt(dx * dx + dy * dy)
        // Segments under 2 pixels are kept but skipped, which avoids normalising by a near-zero
        // length.
        if (len < 2f) return true
        val ux = dx / len; val uy = dy / len
        val nx = -uy; val ny = ux
        // Tête : avance le long du segment (départ → impact)
        val k = (age / s.travel).coerceIn(0f, 1f)
        // head starts at 3% so the first frame already shows length, and reaches 1 when age equals
        // travel; e.g. half of travel gives k 0.5 and head 0.515.
        val head = 0.03f + 0.97f * k
        var tail = max(0f, head - s.tail)
        // Après l'impact : la traînée se vide
        var fade = 1f
        if (age > s.travel) {
            // d runs from 0 at impact to 1 at end of life, so tail climbs by s.tail to meet head
            // and fade drops to 0. life must exceed travel for d to stay finite.
            val d = (age - s.travel) / (s.life - s.travel)
            tail = min(head, tail + s.tail * d)
            fade = 1f - d
        }
        // flick swings between 0.72 and 1.0, and the seed offsets the phase so tracers don't pulse
        // together.
        val flick = 0.86f + 0.14f * sin(age * 0.9f + t.seed * 20f)
        val a = s.alpha * fade * flick
        if (a <= 0.02f) return true

        // Légère dispersion latérale le long du tracer
        val wob = (t.seed - 0.5f) * 1.2f * dp * (1f - k)
        val bx = t.x0 + dx * tail + nx * wob; val by = t.y0 + dy * tail + ny * wob
        val hx = t.x0 + dx * head; val hy = t.y0 + dy * head
        // Width shrinks with position: 1.45 dp at 0 down to 0.55 dp at 1.
        val wHead = dp * (1.45f - 0.9f * head)
        val wTail = dp * (1.45f - 0.9f * tail)

        // Fx.ADD is set for the glow and mid layers and cleared before the core layer.
        p.xfermode = Fx.ADD
        // 1) Lueur large et dense (le "corps" lumineux du tracer)
        quad(path, bx, nx, by, ny, hx, hy, ux, uy, p, c,
            wTail * s.glowW * 0.5f, wHead * s.glowW, s.glow, a * 0.42f)
        // 2) Filet intermédiaire, plus serré
        quad(path, bx, nx, by, ny, hx, hy, ux, uy, p, c,
            wTail * s.coreW * 1.9f * 0.4f, wHead * s.coreW * 1.9f, s.mid, a * 0.85f)
        p.xfermode = null
        // 3) Noyau brillant, quasi plein
        quad(path, bx, nx, by, ny, hx, hy, ux, uy, p, c,
            wTail * s.coreW * 0.3f, wHead * (if (s.hotCore) s.coreW * 0.55f else s.coreW), s.core, a)

        // 4) Tête lumineuse : le projectile qui file
        p.xfermode = Fx.ADD
        // Head radius shrinks from 1.25 to 0.65 headR dp as head goes 0 to 1; the outer glow uses
        // 2.2 times it.
        val hr = s.headR * dp * (1.25f - head * 0.6f)
        Fx.glow(c, p, hx, hy, hr * 2.2f, s.glow, a * 0.55f)
        Fx.glow(c, p, hx, hy, hr, s.core, a * 0.95f)
        p.xfermode = null
        return true
    }

    /** Quad effilé terminé en pointe vers la cible. Aucune strie. */
    private fun quad(path: Path, bx: Float, nx: Float, by: Float, ny: Float,
                     hx: Float, hy: Float, ux: Float, uy: Float,
                     gp: Paint, canvas: Canvas,
                     wTail: Float, wHead: Float, color: Int, a: Float) {
        // Reset on every call, so one Path serves every layer and tracer.
        path.reset()
        // Tail corners, head corners, then a tip 0.35 wHead past the head along the direction give
        // the pointed front.
        path.moveTo(bx + nx * wTail / 2f, by + ny * wTail / 2f)
        path.lineTo(hx + nx * wHead / 2f, hy + ny * wHead / 2f)
        path.lineTo(hx + ux * wHead * 0.35f, hy + uy * wHead * 0.35f)
        path.lineTo(hx - nx * wHead / 2f, hy - ny * wHead / 2f)
        path.lineTo(bx - nx * wTail / 2f, by - ny * wTail / 2f)
        path.close()
        gp.style = Paint.Style.FILL
        // Alpha ramps from transparent at the tail to 45% of a at 0.55, then to a at the head, so
        // the trail melts into the background.
        gp.shader = LinearGradient(bx, by, hx, hy,
            intArrayOf(0, Fx.a(0.45f * a, color), Fx.a(a, color)),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        canvas.drawPath(path, gp)
        // Clearing the shader keeps the gradient out of later draws with the same Paint.
        gp.shader = null
    }

    // Couleurs d'étincelle : noyau chaud (presque blanc) + lueur de la couleur balle
    private fun sparkCols(ammo: String): Pair<Int, Int> = when (ammo) {
        "slug" -> Pair(Color.rgb(255, 245, 220), Color.rgb(255, 205, 140))
        "hp" -> Pair(Color.rgb(255, 196, 110), Color.rgb(255, 128, 30))
        "ap" -> Pair(Color.rgb(255, 170, 120), Color.rgb(255, 60, 25))
        else -> Pair(Color.rgb(255, 240, 185), Color.rgb(255, 190, 80))
    }

    fun sparkLife(s: Tracer): Long = if (s.pellet) 100L else 150L

    /** Étincelle d'impact : gerbe brève de traits + flash radial.
       Retourne false quand éteinte (à retirer de la liste). */
    fun drawSpark(c: Canvas, p: Paint, dp: Float, sp: Tracer, now: Long): Boolean {
        val life = sparkLife(sp).toFloat()
        val age = (now - sp.t).toFloat()
        if (age > life) return false
        if (age < 0f) return true
        // k falls linearly from 1 at impact to 0 at end of life; grow is its complement.
        val k = (1f - age / life).coerceIn(0f, 1f) // 1 → 0 (s'éteint vite)
        val (core, mid) = sparkCols(sp.ammo)
        val s = when {
            sp.pellet -> 0.6f
            sp.ammo == "ap" || sp.ammo == "slug" -> 1.2f
            else -> 1f
        }
        p.xfermode = Fx.ADD
        // Flash radial au point d'impact
        Fx.glow(c, p, sp.x1, sp.y1, 15 * dp * s, mid, k * 0.75f)
        Fx.glow(c, p, sp.x1, sp.y1, 6 * dp * s, core, k * 0.95f)
        // Gerbe de traits qui éclabouse et file
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        val n = if (sp.pellet) 4 else if (sp.ammo == "ap") 9 else 7
        val grow = 1f - k
        for (i in 0 until n) {
            // r is a repeatable value in [0,1) for a non-negative seed, so each ray stays fixed
            // across frames; e.g. seed 0.5, i 1 gives 559.8 % 1 = 0.8.
            val r = ((sp.seed * 997f + i * 61.3f) % 1f)
            // Angles start from sp.x0, step by a full turn over n, and jitter up to ±0.35 radians.
            val a = sp.x0 + i * (2f * Math.PI.toFloat() / n) + (r - 0.5f) * 0.7f
            val l0 = (3 * dp + 10 * dp * grow) * (0.6f + r * 0.8f) * s
            val l1 = (6 * dp + 20 * dp * grow) * (0.6f + r * 0.8f) * s
            // drop grows with grow squared and the inner end gets only 0.4 of it, so rays tilt
            // downward as they fall.
            val drop = 10 * dp * grow * grow // les étincelles retombent un peu
            p.strokeWidth = dp * (1.8f - 0.8f * grow) * s
            p.color = Fx.a(k, if (i % 2 == 0) core else mid)
            c.drawLine(sp.x1 + cos(a) * l0, sp.y1 + 0.4f * drop + sin(a) * l0,
                sp.x1 + cos(a) * l1, sp.y1 + drop + sin(a) * l1, p)
        }
        // Cap and xfermode go back to BUTT and null for the next user of the shared Paint.
        p.strokeCap = Paint.Cap.BUTT
        p.xfermode = null
        return true
    }
}
