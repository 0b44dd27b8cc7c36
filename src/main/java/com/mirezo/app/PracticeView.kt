/*
 * Draws the practice overlay over the camera image and requests a redraw every animation frame.
 * Each frame first advances Practice with one timestamp, then projects targets into screen space
 * with the focal length from the constructor lambda. It draws targets far to near, adds edge
 * arrows for standing targets outside the view, fades the hit labels, and finally draws the score
 * banner. One Paint, one text Paint and one Path are reused by every step, so each step sets its
 * own style, colour, shader and text size first.
 */
package com.mirezo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Render de PRÁCTICA: siluetas de blancos sobre la cámara, impactos y
 *  marcador, todo a partir del estado local de [Practice]. */
class PracticeView(ctx: Context, private val pr: Practice,
                   private val focal: () -> Float) : View(ctx) {
    private val dp = ctx.resources.displayMetrics.density
    /**
     * Any shader set on this paint is reset to null after its shape, so the next plain fill or
     * stroke is not tinted by it.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        setShadowLayer(3f, 0f, 1f, Color.argb(220, 0, 0, 0))
    }
    /** muestra u oculta el marcador superior */
    var stats: Boolean = true
    private val path = Path()
    // colores de los 10 aros del blanco, de afuera hacia adentro
    private val ringCols = intArrayOf(Color.WHITE, Color.WHITE,
        Color.rgb(20, 20, 22), Color.rgb(20, 20, 22),
        Color.rgb(36, 128, 220), Color.rgb(36, 128, 220),
        Color.rgb(222, 40, 36), Color.rgb(222, 40, 36),
        Color.rgb(255, 214, 0), Color.rgb(255, 214, 0))

    override fun onDraw(c: Canvas) {
        // A single timestamp drives both the simulation step and every animation age below, so
        // they agree within the frame.
        val now = SystemClock.uptimeMillis()
        pr.beginFrame()
        pr.step(now)
        // Practice has already been advanced when this returns; the next frame is still requested
        // so the targets appear once the first rotation arrives.
        if (!pr.hasRot) { postInvalidateOnAnimation(); return }
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f; val cy = h / 2f
        val f = focal()
        // blancos: lejanos primero, para que el más cercano quede arriba
        val sorted = pr.targets.sortedByDescending { it.dist }
        for (tg in sorted) drawTarget(c, tg, cx, cy, f, now)
        // marcadores de blanco FUERA del campo de visión
        for (tg in pr.targets) {
            if (tg.hitAt != 0L) continue
            // The point tested is 1.2 above the ground level drawTarget uses; an arrow appears
            // when it cannot be projected or lies outside the view.
            val p = pr.project(tg.x, tg.y, -pr.phoneH + 1.2, cx, cy, f)
            val off = p == null || p.x < 0 || p.x > w || p.y < 0 || p.y > h
            if (!off) continue
            // A positive bearingOff puts the arrow on the right edge.
            val right = pr.bearingOff(tg.x, tg.y) > 0
            // Height follows the projected point, clamped to 35% of the view height around centre:
            // with h = 2000 it stays within 300 to 1700 px. A null projection gives mid height.
            val ay = cy + (p?.let { (it.y - cy).coerceIn(-h * 0.35f, h * 0.35f) } ?: 0f)
            val ax = if (right) w - 26 * dp else 26 * dp
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(200, 255, 77, 58)
            path.reset()
            // dr flips the triangle so its tip points outward, toward the target.
            val s = 11 * dp; val dr = if (right) 1 else -1
            path.moveTo(ax + dr * s, ay)
            path.lineTo(ax - dr * s * 0.6f, ay - s * 0.8f)
            path.lineTo(ax - dr * s * 0.6f, ay + s * 0.8f)
            path.close()
            c.drawPath(path, paint)
            txt.textSize = 10 * dp; txt.color = Color.WHITE
            txt.textAlign = Paint.Align.CENTER
            c.drawText(I18n.t("%.0f m".format(tg.dist)), ax - dr * 4 * dp, ay + 22 * dp, txt)
        }
        // marcas de acierto flotantes
        for (s in pr.pops) {
            val age = now - s.t
            // Linear fade over 1100 ms; later ages give a negative alpha, clamped to 0 below.
            val alpha = (1f - age / 1100f)
            txt.textSize = 20 * dp; txt.textAlign = Paint.Align.CENTER
            txt.color = Color.argb((255 * alpha).toInt().coerceIn(0, 255),
                Color.red(s.color), Color.green(s.color), Color.blue(s.color))
            // Rises 0.05 dp per ms, about 55 dp over the fade.
            c.drawText(s.text, s.x, s.y - age * 0.05f * dp, txt)
        }
        if (stats) drawStats(c, cx)
        // redibujo continuo en el siguiente frame
        postInvalidateOnAnimation()
    }

    private fun drawStats(c: Canvas, cx: Float) {
        // Truncated integer percentage: 7 hits of 9 shots gives 77. Zero shots gives 0, avoiding
        // division by zero.
        val acc = if (pr.shots > 0) pr.hits * 100 / pr.shots else 0
        val line1 = I18n.t("PRÁCTICA · PUNTOS ${pr.points}")
        val line2 = I18n.t("ACIERTOS ${pr.hits}/${pr.shots} ($acc %) · RACHA ${pr.streak} · MEJOR ${pr.best} · CABEZA ${pr.heads}")
        txt.textSize = 15f * dp
        // Each line is measured at the size it is drawn with. The run block leaves textSize at 11
        // dp, which is why it is set again before drawing.
        val wid = maxOf(txt.measureText(line1), run { txt.textSize = 11f * dp; txt.measureText(line2) })
        val bx0 = cx - wid / 2 - 16 * dp; val bx1 = cx + wid / 2 + 16 * dp
        paint.style = Paint.Style.FILL
        paint.shader = null
        paint.color = Color.argb(200, 10, 14, 20)
        c.drawRect(bx0, 8 * dp, bx1, 48 * dp, paint)
        paint.color = Color.rgb(255, 77, 58)
        c.drawRect(bx0, 8 * dp, bx0 + 3 * dp, 48 * dp, paint)
        txt.textAlign = Paint.Align.CENTER
        txt.textSize = 15f * dp; txt.color = Color.WHITE
        c.drawText(line1, cx, 26 * dp, txt)
        txt.textSize = 11f * dp; txt.color = Color.argb(210, 255, 255, 255)
        c.drawText(line2, cx, 42 * dp, txt)
    }

    private fun drawTarget(c: Canvas, t: Practice.Target, cx: Float, cy: Float,
                           f: Float, now: Long) {
        val p = pr.project(t.x, t.y, -pr.phoneH, cx, cy, f) ?: return
        // Every silhouette coordinate below is a multiple of s.
        val s = (f / p.depth).toFloat()           // pixeles/metro a esa profundidad
        // The margin of 4 s plus 50 px keeps wide shapes that are partly on screen.
        if (p.x < -4 * s - 50 || p.x > width + 4 * s + 50) return
        // After a hit the target stays opaque for 900 ms, then fades over 500 ms: 1150 ms after
        // the hit, dying is 0.5 and a is 127.
        val dying = if (t.hitAt > 0 && now - t.hitAt > 900) (1f - (now - t.hitAt - 900) / 500f).coerceIn(0f, 1f) else 1f
        val pop = if (t.hitAt > 0) minOf(1f, (now - t.hitAt) / 320f) else 0f
        val appear = minOf(1f, (now - t.born) / 350f)
        // sin grows from 0 to 1 over the 350 ms appearance. cos folds the target over 320 ms after
        // a kill, down to cos(0.49 pi), about 0.03, never fully flat.
        val sc = (cos(pop * PI.toFloat() / 2 * 0.98f) * sin(appear * PI.toFloat() / 2))
        // vibración al impactar el disparo
        val shake = if (t.lastHitAt > 0 && t.hitAt == 0L && now - t.lastHitAt < 260)
            // Damped wobble after a hit that does not down the target: 12 radians of phase in 260
            // ms, amplitude falling linearly from 0.06.
            sin((now - t.lastHitAt) / 260f * 12f) * (1f - (now - t.lastHitAt) / 260f) * 0.06f else 0f
        c.save()
        c.translate(p.x, p.y)
        // Multiplying by 57 turns the value into degrees, so the tilt peaks near 3.4 degrees.
        c.rotate(shake * 57f)
        c.scale(1f, sc)                     // "clavado" vertical al pop
        val a = (255 * dying).toInt()
        // sombra: elipse estirada en la proyección horizontal del suelo
        paint.shader = RadialGradient(0f, 0f, s * 0.5f, Color.argb((110 * dying).toInt(), 0, 0, 0), 0, Shader.TileMode.CLAMP)
        paint.style = Paint.Style.FILL
        // Dividing by sc cancels the outer vertical scale, so the shadow stays at 0.22 of its
        // width. The 0.05 floor applies once the fold drops sc below it.
        c.save(); c.scale(1f, 0.22f / max(0.05f, sc)); c.drawCircle(0f, 0f, s * 0.5f, paint); c.restore()
        paint.shader = null
        when (t.kind) {
            Practice.Kind.BULL -> {
                paint.color = Color.argb(a, 120, 84, 48)
                paint.strokeWidth = max(1.5f, s * 0.035f)
                paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND
                // Three stand legs meet 0.95 s above the base, under a board spanning from 1.66 s
                // to 0.84 s.
                c.drawLine(0f, -0.95f * s, -0.32f * s, 0f, paint)
                c.drawLine(0f, -0.95f * s, 0.32f * s, 0f, paint)
                c.drawLine(0f, -0.95f * s, 0f, 0.02f * s, paint)
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(a, 190, 170, 130)
                c.drawRect(-0.4f * s, -1.66f * s, 0.4f * s, -0.84f * s, paint)
                // 10 aros, radio = (10-i)*s*0.035, en (0, -1.25*s)
                for (i in 0 until 10) {
                    // Radii run from 0.35 s down to 0.035 s. Drawing the outer rings first lets
                    // each smaller disc cover the middle of the previous one.
                    val r = (10 - i) * 0.035f * s
                    paint.color = ringCols[i].withA(a)
                    c.drawCircle(0f, -1.25f * s, r, paint)
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = max(0.6f, 0.004f * s)
                    // Rings 2 and 3 are the dark pair, so they get a white outline. The others get
                    // black, both at half the fade alpha.
                    paint.color = (if (i in 2..3) Color.WHITE else Color.BLACK).withA(a / 2)
                    c.drawCircle(0f, -1.25f * s, r, paint)
                    paint.style = Paint.Style.FILL
                }
                paint.color = Color.BLACK.withA(a)
                c.drawCircle(0f, -1.25f * s, 0.008f * s + 1f, paint)
            }
            Practice.Kind.MAN -> {
                // postura de tiro (brazos al frente)
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(a, 60, 60, 64)
                c.drawRect(-0.03f * s, -0.10f * s, 0.03f * s, 0f, paint)
                path.reset()
                // cabeza + torso en polígono
                val head = -1.62f * s; val rr = 0.13f * s
                path.addCircle(0f, head, rr, Path.Direction.CW)
                path.moveTo(-0.07f * s, -1.5f * s); path.lineTo(0.07f * s, -1.5f * s)
                path.lineTo(0.26f * s, -1.4f * s); path.lineTo(0.25f * s, -0.95f * s)   // hombros+brazo der
                path.lineTo(0.17f * s, -0.9f * s); path.lineTo(0.17f * s, -0.05f * s)
                path.lineTo(-0.17f * s, -0.05f * s); path.lineTo(-0.17f * s, -0.9f * s)
                path.lineTo(-0.25f * s, -0.95f * s); path.lineTo(-0.26f * s, -1.4f * s)
                path.close()
                paint.shader = LinearGradient(-0.26f * s, 0f, 0.26f * s, 0f,
                    Color.argb(a, 196, 128, 52), Color.argb(a, 132, 78, 30), Shader.TileMode.CLAMP)
                c.drawPath(path, paint); paint.shader = null
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = max(1f, s * 0.012f)
                paint.color = Color.argb(a, 40, 22, 10)
                c.drawPath(path, paint)
                paint.color = Color.argb((a * 3) / 4, 255, 240, 220)   // detalles de cara y equipo
                paint.strokeWidth = max(0.8f, 0.006f * s)
                c.drawCircle(0f, head, 0.085f * s, paint)
                c.drawRect(-0.13f * s, -1.42f * s, rr, -1.0f * s, paint)  // correaje/chaleco
                paint.style = Paint.Style.FILL
            }
            Practice.Kind.PLATE -> {
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(a, 70, 70, 74)
                c.drawRect(-0.025f * s, -0.87f * s, 0.025f * s, 0f, paint)   // pata
                paint.shader = RadialGradient(-0.05f * s, -1.10f * s, 0.22f * s, Color.argb(a, 255, 255, 255), Color.argb(a, 170, 176, 182), Shader.TileMode.CLAMP)
                c.drawCircle(0f, -1.05f * s, 0.18f * s, paint); paint.shader = null
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = max(1f, s * 0.012f)
                paint.color = Color.argb(a, 60, 60, 64)
                c.drawCircle(0f, -1.05f * s, 0.18f * s, paint)
                paint.style = Paint.Style.FILL
            }
        }
        // agujero del último impacto
        if (t.lastHitAt > 0) {
            paint.color = Color.argb(a, 15, 12, 10)
            // hx and hy are scaled by s like the silhouette, and hy is negated because canvas y
            // grows downward. The hole is drawn inside the transformed canvas, so it wobbles and
            // folds with the target.
            c.drawCircle(t.hx * s, -t.hy * s, max(1.6f, s * 0.012f), paint)
        }
        c.restore()
        // distancia debajo (solo blancos en pie y de tamaño suficiente)
        if (t.hitAt == 0L && s > 6f) {
            txt.textSize = 10 * dp; txt.color = Color.argb(200, 255, 255, 255)
            txt.textAlign = Paint.Align.CENTER
            c.drawText("%.0f m".format(t.dist), p.x, p.y + 14 * dp, txt)
        }
    }

    /** modula un color por el alpha del fade */
    private fun Int.withA(a: Int): Int =
        Color.argb(a * Color.alpha(this) / 255, Color.red(this), Color.green(this), Color.blue(this))
}
