/*
 * Draws a round touch button on a Canvas and turns raw touch events into press, release and tap
 * callbacks. A touch down sets pressedState and calls onDown. onDraw then reads pressedState or
 * active to choose between two looks: a bright accent fill with a white ring, or a dark fill with
 * an accent-colored ring. A progress value in 0..1 adds an accent arc inside the ring. The icon
 * string picks one of several white line drawings, and a non-empty label moves that icon up and
 * draws text below it. One Paint is reused for the fill, ring, arc and icon, so each step sets the
 * style, color, width or shader it needs before drawing.
 */
package com.mirezo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

/**
 * Dairesel dokunmatik kontrol butonu: radyal dolgu, üzerine çizilen ince kontur halkası,
 * isteğe bağlı cooldown arkı ve Canvas ile çizilen beyaz ikon + etiket.
 */
class ControlButton(
    ctx: Context,
    private val icon: String,
    var label: String,
    private val accent: Int,
    private val big: Boolean = false
) : View(ctx) {

    /**
     * Set true only by ACTION_DOWN and cleared by ACTION_UP or ACTION_CANCEL; outside code can
     * read it but not change it.
     */
    var pressedState = false
        private set

    /** Aktif durumu; basılıyken olduğu gibi parlak çizilir. */
    var active: Boolean = false
        set(v) {
            // Setting active redraws at once, so the lit look follows the value without the caller
            // calling invalidate.
            field = v; invalidate()
        }

    /** Cooldown arkı: 0f..1f aralığında dolum oranı; aralık dışı = gösterilmez. */
    var progress: Float = -1f
        set(v) {
            // Any value outside 0..1, such as the default -1, hides the arc; 0.25 draws a 90
            // degree sweep clockwise from the top.
            field = v; invalidate()
        }

    /**
     * Optional callbacks; a null one is skipped. On release the order is onTap (only if pressed),
     * then onUp.
     */
    var onDown: (() -> Unit)? = null
    var onUp: (() -> Unit)? = null
    var onTap: (() -> Unit)? = null

    /**
     * Pixels per dp, used to turn every size below into pixels.
     */
    private val dp = ctx.resources.displayMetrics.density
    /**
     * Shared paint for fill, ring, arc and icon; whatever a step leaves set carries over to the
     * next step and the next frame.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Separate paint for the label, always white and horizontally centered on the x passed to
     * drawText.
     */
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    }

    /**
     * Returns true for every event so the view keeps receiving the rest of the gesture;
     * ACTION_MOVE and other actions have no effect, so sliding off the button and lifting still
     * counts as a tap.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressedState = true; onDown?.invoke(); invalidate()
            }

            MotionEvent.ACTION_UP -> {
                // Basılıyken bırakılırsa tap sayılır; basılı durum UP'ta sıfırlanır.
                if (pressedState) onTap?.invoke()
                pressedState = false; onUp?.invoke(); invalidate()
            }

            // A cancelled gesture releases the button and calls onUp but never onTap.
            MotionEvent.ACTION_CANCEL -> {
                pressedState = false; onUp?.invoke(); invalidate()
            }
        }
        return true
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The radius leaves 3dp inside the view edge, so the ring stays within bounds: it is at
        // most 3dp wide and centered on r. A 60dp square at density 2 is 120px wide, giving center
        // 60 and r = 60 - 6 = 54.
        val r = minOf(width, height) / 2f - 3 * dp
        val lit = pressedState || active

        // Dolgu gradyanı (baskı geri bildirimi).
        p.style = Paint.Style.FILL
        // The gradient center sits 0.3r above the middle with radius 1.3r, so the top looks
        // lighter. When lit, it runs from the accent at alpha 200 to a half-bright accent at alpha
        // 220; accent (200, 100, 40), for example, ends at (100, 50, 20).
        p.shader = RadialGradient(
            cx, cy - r * 0.3f, r * 1.3f,
            if (lit) Color.argb(200, Color.red(accent), Color.green(accent), Color.blue(accent))
            else Color.argb(150, 30, 36, 46),
            if (lit) Color.argb(220, Color.red(accent) / 2, Color.green(accent) / 2, Color.blue(accent) / 2)
            else Color.argb(170, 8, 10, 14),
            Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, r, p)
        // The shader is cleared before the stroke steps; otherwise the ring and icon would also be
        // painted with the gradient.
        p.shader = null

        // KONTUR halkası — butonu pad zemininden ayırır. Basılıyken beyaz, duruyorken
        // aksan rengiyle belirgin bir çizgi. Büyük butonda daha kalın.
        p.style = Paint.Style.STROKE
        p.strokeWidth = dp * if (big) 3f else 2f
        p.color = if (lit) Color.WHITE else Color.argb(210, Color.red(accent), Color.green(accent), Color.blue(accent))
        c.drawCircle(cx, cy, r, p)

        // Cooldown arkı (dolgu oranı, kontur halkasının 4dp içeride).
        if (progress in 0f..1f) {
            p.color = accent
            p.strokeWidth = dp * 4f
            val pad = 4f * dp
            // The arc's centerline sits 4dp inside the ring and starts at -90 degrees, the top of
            // the circle.
            c.drawArc(
                RectF(cx - r + pad, cy - r + pad, cx + r - pad, cy + r - pad),
                -90f, 360f * progress, false, p
            )
        }

        // İkon (daire içinde; etiket varsa biraz yukarıda).
        val ir = r * 0.42f
        // The icon radius is 0.42r. With a label, the icon center moves up by 0.12r to make room
        // for text drawn 0.62r below the center.
        val iy = if (label.isEmpty()) cy else cy - r * 0.12f
        // All icons start as round-capped, 2.4dp white strokes; a branch that needs a filled shape
        // switches the style itself.
        p.color = Color.WHITE; p.strokeWidth = dp * 2.4f; p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND

        // An icon string with no matching branch draws no icon, leaving only the button and label.
        when (icon) {
            "fire" -> { // nişangâh halkası + artı kolları + dolu merkez nokta
                c.drawCircle(cx, iy, ir * 0.62f, p)          // nişangâh halkası
                c.drawLine(cx - ir, iy, cx - ir * 0.3f, iy, p); c.drawLine(cx + ir * 0.3f, iy, cx + ir, iy, p) // yatay
                c.drawLine(cx, iy - ir, cx, iy - ir * 0.3f, p); c.drawLine(cx, iy + ir * 0.3f, cx, iy + ir, p) // dikey
                // Only the center dot is filled, which is why the style changes after the ring and
                // arms.
                p.style = Paint.Style.FILL
                c.drawCircle(cx, iy, dp * 2.4f, p)           // merkez nokta
            }
            "plate" -> { // plaka/zırh taşıyıcı — yelek silueti + içte iki panel çizgisi
                val path = Path()
                val wH = ir * 0.65f
                path.moveTo(cx - wH, iy - ir * 0.8f)          // sol omuz
                path.lineTo(cx + wH, iy - ir * 0.8f)          // sağ omuz
                path.lineTo(cx + ir * 0.75f, iy - ir * 0.55f)
                path.lineTo(cx + ir * 0.75f, iy + ir * 0.25f)
                path.quadTo(cx + ir * 0.7f, iy + ir * 0.75f, cx, iy + ir * 0.95f)
                path.quadTo(cx - ir * 0.7f, iy + ir * 0.75f, cx - ir * 0.75f, iy + ir * 0.25f)
                path.lineTo(cx - ir * 0.75f, iy - ir * 0.55f)
                path.close()
                c.drawPath(path, p)
                // yelek içi iki yatay panel
                c.drawLine(cx - ir * 0.35f, iy - ir * 0.2f, cx + ir * 0.35f, iy - ir * 0.2f, p)
                c.drawLine(cx - ir * 0.35f, iy + ir * 0.15f, cx + ir * 0.35f, iy + ir * 0.15f, p)
            }
            "scope" -> { // dürbün: halka + artı
                c.drawCircle(cx, iy, ir * 0.8f, p)
                c.drawLine(cx - ir * 1.0f, iy, cx + ir * 1.0f, iy, p)
                c.drawLine(cx, iy - ir * 1.0f, cx, iy + ir * 1.0f, p)
            }
            "injector" -> { // yandan şırınga simgesi — gövde + iğne
                val wH = ir * 0.3f
                c.drawRoundRect(RectF(cx - ir * 0.9f, iy - wH, cx + ir * 0.4f, iy + wH), ir * 0.15f, ir * 0.15f, p)
                c.drawLine(cx + ir * 0.4f, iy, cx + ir * 0.95f, iy, p) // iğne
                c.drawLine(cx - ir * 0.45f, iy - wH, cx - ir * 0.45f, iy + wH, p) // gövde bölme çizgisi
            }
            "walkie" -> { // anten takılı telsiz
                val w = ir * 0.5f; val top = iy - ir * 0.45f
                c.drawRoundRect(RectF(cx - w, top, cx + w, iy + ir * 0.95f), ir * 0.16f, ir * 0.16f, p)
                c.drawLine(cx + ir * 0.28f, top, cx + ir * 0.28f, iy - ir * 1.05f, p)        // anten
                c.drawRect(cx - ir * 0.3f, iy - ir * 0.28f, cx + ir * 0.3f, iy + ir * 0.05f, p) // ekran
                // Three speaker lines, at 0.3, 0.5 and 0.7 of ir below the icon center.
                for (i in 0..2) { val y = iy + ir * (0.3f + i * 0.2f); c.drawLine(cx - ir * 0.28f, y, cx + ir * 0.28f, y, p) } // hoparlör
            }
            "exit" -> { // çıkış simgesi (X)
                val k = ir * 0.55f
                c.drawLine(cx - k, iy - k, cx + k, iy + k, p)
                c.drawLine(cx + k, iy - k, cx - k, iy + k, p)
            }
            "bandage" -> { // sargı rulosu ve açılan ucu
                c.drawCircle(cx - ir * 0.2f, iy, ir * 0.6f, p)
                c.drawCircle(cx - ir * 0.2f, iy, ir * 0.2f, p)
                c.drawLine(cx - ir * 0.2f, iy - ir * 0.6f, cx + ir * 0.85f, iy - ir * 0.6f, p)
                c.drawLine(cx + ir * 0.85f, iy - ir * 0.6f, cx + ir * 0.85f, iy + ir * 0.2f, p)
            }
            "reload" -> {
                // A 290 degree arc starting at -60 degrees leaves a 70 degree gap. The two lines
                // below form an arrowhead at the arc's start point, near (0.38ir, -0.65ir).
                c.drawArc(
                    RectF(cx - ir * 0.75f, iy - ir * 0.75f, cx + ir * 0.75f, iy + ir * 0.75f),
                    -60f, 290f, false, p
                )
                c.drawLine(cx + ir * 0.38f, iy - ir * 0.65f, cx + ir * 0.72f, iy - ir * 0.95f, p)
                c.drawLine(cx + ir * 0.38f, iy - ir * 0.65f, cx + ir * 0.78f, iy - ir * 0.4f, p)
            }

            "board" -> for (i in -1..1) c.drawLine(
                cx - ir * 0.7f,
                iy + i * ir * 0.5f,
                cx + ir * 0.7f,
                iy + i * ir * 0.5f,
                p
            )

            "class" -> {
                // Two horizontal lines with hooks at opposite ends: the upper one points right and
                // the lower one points left.
                c.drawLine(cx - ir * 0.8f, iy - ir * 0.35f, cx + ir * 0.8f, iy - ir * 0.35f, p) // üst çizgi
                c.drawLine(
                    cx + ir * 0.8f,
                    iy - ir * 0.35f,
                    cx + ir * 0.45f,
                    iy - ir * 0.7f,
                    p
                ) // üst ok ucu
                c.drawLine(cx + ir * 0.8f, iy + ir * 0.35f, cx - ir * 0.8f, iy + ir * 0.35f, p) // alt çizgi
                c.drawLine(
                    cx - ir * 0.8f,
                    iy + ir * 0.35f,
                    cx - ir * 0.45f,
                    iy + ir * 0.7f,
                    p
                ) // alt ok ucu
            }

            "flash" -> { // el feneri: gövde + kafa + ışık demeti
                val bw = ir * 0.42f
                c.drawRoundRect(
                    RectF(
                        cx - bw,
                        iy - ir * 0.3f,
                        cx + bw,
                        iy + ir * 0.92f
                    ), ir * 0.18f, ir * 0.18f, p
                ) // gövde
                c.drawLine(
                    cx - bw,
                    iy + ir * 0.22f,
                    cx + bw,
                    iy + ir * 0.22f,
                    p
                ) // bant ayrımı
                c.drawLine(cx - ir * 0.18f, iy - ir * 0.3f, cx - ir * 0.18f, iy - ir * 0.58f, p) // kafa
                c.drawLine(
                    cx - ir * 0.18f,
                    iy - ir * 0.58f,
                    cx + ir * 0.28f,
                    iy - ir * 0.58f,
                    p
                ) // reflektör üst
                c.drawLine(
                    cx + ir * 0.28f,
                    iy - ir * 0.58f,
                    cx + ir * 0.62f,
                    iy - ir * 0.22f,
                    p
                ) // ışık demeti üst
                c.drawLine(
                    cx + ir * 0.62f,
                    iy - ir * 0.22f,
                    cx + ir * 0.62f,
                    iy + ir * 0.5f,
                    p
                ) // ışık demeti alt
                c.drawCircle(cx - ir * 0.6f, iy - ir * 0.7f, ir * 0.22f, p) // yan tetik
            }
        }
        // Resetting the cap to BUTT means the ring and arc on the next frame are drawn with flat
        // ends, not with the round caps set for icons.
        p.strokeCap = Paint.Cap.BUTT

        if (label.isNotEmpty()) {
            // Label text is 13dp on the big button and 10dp otherwise, with its baseline 0.62r
            // below the center, inside the circle.
            tp.textSize = (if (big) 13f else 10f) * dp
            c.drawText(label, cx, cy + r * 0.62f, tp)
        }
    }
}
