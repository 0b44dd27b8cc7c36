/*
 * Full-screen overlay that draws one card per GameClass and reports taps through callbacks. onDraw
 * paints the dimmed background, the close button and the cards. On every pass it also rebuilds the
 * close rectangle and the list of rectangle–class pairs that onTouchEvent hit-tests, so touches
 * map only to what was last drawn. Assigning classes triggers a redraw, while current, pending and
 * image are read on the next draw. All text goes through txt, which scales sizes by density and
 * ellipsises to a width.
 */
package com.mirezo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

/** Selector de clase dibujado a mano: una tarjeta por clase con la imagen del arma
 *  (por weaponId), accesorios, pistola, blindaje y nota. */
class ClassPicker(ctx: Context) : View(ctx) {
    /**
     * Called for the close button and for any tap that lands on neither the close button nor a
     * card.
     */
    var onClose: (() -> Unit)? = null
    var onPick: ((GameClass) -> Unit)? = null
    var classes: List<GameClass> = emptyList()
        set(v) { field = v; invalidate() }
    /**
     * Compared with GameClass.slot; -1 highlights nothing unless a class uses that slot.
     */
    var current = -1            // slot equipada ahora
    var pending = -1            // slot elegida para el próximo spawn (azul)
    /**
     * Called once per card on every draw; a null result leaves the image area blank but still
     * reserves its height.
     */
    var image: (String) -> Bitmap? = { null }   // imagen del arma por weaponId

    private val density = resources.displayMetrics.density
    private val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Filled only by onDraw, so before the first draw every tap falls through to onClose.
     */
    private val cards = ArrayList<Pair<RectF, GameClass>>()
    private val close = RectF()

    /**
     * Labels for GameClass.fire; unknown values draw an empty line.
     */
    private val FIRE = mapOf("auto" to "AUTOMÁTICA", "semi" to "SEMIAUTOMÁTICA",
                             "burst" to "RÁFAGA", "bolt" to "CERROJO")

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // The shader is cleared first because the card loop leaves a gradient set on the shared
        // paint.
        shapePaint.shader = null
        shapePaint.style = Paint.Style.FILL
        shapePaint.color = Color.argb(225, 6, 9, 13)
        c.drawRect(0f, 0f, w, h, shapePaint)

        val pad = 24 * density
        txt(c, "ELIGE CLASE", pad, 34 * density, 22f, Color.WHITE, true)
        txt(c, "Se aplica al momento si estás abatido o en calentamiento; si no, al reaparecer",
            pad, 52 * density, 11f, Color.argb(170, 255, 255, 255))

        close.set(w - 56 * density, 14 * density, w - 16 * density, 54 * density)
        shapePaint.color = Color.argb(60, 255, 255, 255)
        c.drawRoundRect(close, 6 * density, 6 * density, shapePaint)
        shapePaint.color = Color.WHITE; shapePaint.strokeWidth = 2.4f * density
        val ix = 13f * density
        c.drawLine(close.left + ix, close.top + ix, close.right - ix, close.bottom - ix, shapePaint)
        c.drawLine(close.right - ix, close.top + ix, close.left + ix, close.bottom - ix, shapePaint)

        cards.clear()
        val n = maxOf(1, classes.size)
        val gap = 10 * density
        val top = 68 * density
        val bot = h - 16 * density
        // n is at least 1, so this never divides by zero. Cards are capped at 230dp and otherwise
        // share the width minus 20dp side margins and the gaps. E.g. 1000px wide, density 2, four
        // classes: (1000 − 80 − 60)/4 = 215px per card, and the row starts at x = 40.
        val cardW = minOf(230 * density, (w - 20 * density * 2 - gap * (n - 1)) / n)
        var x = (w - (cardW * n + gap * (n - 1))) / 2f
        for (cl in classes) {
            val r = RectF(x, top, x + cardW, bot)
            cards += r to cl
            val eq = cl.slot == current
            val pe = cl.slot == pending
            shapePaint.shader = LinearGradient(0f, r.top, 0f, r.bottom,
                Color.argb(235, 26, 32, 42), Color.argb(235, 12, 15, 20), Shader.TileMode.CLAMP)
            shapePaint.style = Paint.Style.FILL
            c.drawRoundRect(r, 8 * density, 8 * density, shapePaint)
            shapePaint.shader = null
            shapePaint.style = Paint.Style.STROKE
            // Equipped or pending cards get a 2.5dp outline; equipped takes the colour when both
            // apply.
            shapePaint.strokeWidth = (if (eq || pe) 2.5f else 1f) * density
            shapePaint.color = when {
                eq -> HudView.ACCENT
                pe -> Color.rgb(90, 170, 255)
                else -> Color.argb(70, 255, 255, 255)
            }
            c.drawRoundRect(r, 8 * density, 8 * density, shapePaint)
            shapePaint.style = Paint.Style.FILL

            val ix = r.left + gap
            val tw = r.width() - gap * 2
            var y = r.top + 22 * density
            txt(c, cl.name.uppercase(), ix, y, 15f, Color.WHITE, true, tw)
            if (eq || pe) {
                txt(c, if (eq) "EQUIPADA" else "AL REAPARECER", ix, y + 13 * density, 9f,
                    if (eq) HudView.ACCENT else Color.rgb(90, 170, 255), true)
            }
            y += 22 * density
            // imagen del arma, centrada en la tarjeta
            val bmp = image(cl.weaponId)
            // The image box height is the smaller of 26% of the card height and 42% of the text
            // width.
            val imgH = minOf(r.height() * 0.26f, tw * 0.42f)
            if (bmp != null && bmp.width > 0) {
                // Scales the bitmap to the box height, caps its width at tw, recomputes the height
                // from the aspect ratio and centres it. E.g. a 400×100 bitmap with imgH 80 and tw
                // 200 draws at 200×50, starting 15 below the box top.
                val dw = minOf(tw, bmp.width * imgH / bmp.height)
                val dh = bmp.height * dw / bmp.width
                c.drawBitmap(bmp, null,
                    RectF(r.left + (r.width() - dw) / 2, y + (imgH - dh) / 2,
                        r.left + (r.width() + dw) / 2, y + (dh + imgH) / 2),
                    bitmapPaint)
            }
            y += imgH + 16 * density
            txt(c, cl.weapon.uppercase(), ix, y, 13f, HudView.ACCENT, true, tw)
            y += 13 * density
            txt(c, FIRE[cl.fire] ?: "", ix, y, 9.5f, Color.argb(190, 255, 255, 255), true, tw)
            y += 14 * density
            if (cl.attachments.isEmpty()) {
                txt(c, "Sin accesorios", ix, y, 10f, Color.argb(120, 255, 255, 255), false, tw)
                y += 13 * density
            }
            // Shows at most five attachments and stops once y is within 48dp of the card bottom,
            // leaving room for the lines below.
            for (a in cl.attachments.take(5)) {
                if (y > r.bottom - 48 * density) break
                txt(c, "• $a", ix, y, 10f, Color.argb(215, 255, 255, 255), false, tw)
                y += 13 * density
            }
            // The pistol block needs at least 34dp left above the bottom, and its attachment line
            // needs 22dp.
            if (cl.secondary != null && y < r.bottom - 34 * density) {
                y += 4 * density
                shapePaint.color = Color.argb(50, 255, 255, 255)
                c.drawRect(ix, y - 9 * density, r.right - gap, y - 8 * density, shapePaint)
                txt(c, "PISTOLA · ${cl.secondary.uppercase()}", ix, y + 4 * density, 10.5f, Color.WHITE, true, tw)
                y += 17 * density
                if (cl.secAttachments.isNotEmpty() && y < r.bottom - 22 * density)
                    txt(c, cl.secAttachments.joinToString(" · "), ix, y, 9.5f,
                        Color.argb(170, 255, 255, 255), false, tw)
            }
            if (cl.armor.isNotEmpty())
                // Armor sits 22dp above the bottom when a note takes the last line, otherwise 9dp.
                txt(c, cl.armor.uppercase(), ix, r.bottom - if (cl.note != null) 22 * density else 9 * density,
                    9.5f, Color.argb(160, 255, 255, 255), true, tw)
            cl.note?.let { txt(c, it, ix, r.bottom - 8 * density, 9f, Color.rgb(255, 170, 60), true, tw) }
            x += cardW + gap
        }
    }

    private fun txt(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int,
                    bold: Boolean = false, maxW: Float = 9999f) {
        textPaint.textSize = size * density
        textPaint.color = color
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        var out = s
        // Trims one character at a time until the text plus an ellipsis fits, keeping at least one
        // character; the default maxW of 9999 leaves normal text untouched.
        if (textPaint.measureText(out) > maxW) {
            while (out.length > 1 && textPaint.measureText("$out…") > maxW) out = out.dropLast(1)
            out += "…"
        }
        c.drawText(out, x, y, textPaint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Every event is consumed, so touches never reach views behind the overlay; only ACTION_UP
        // triggers an action.
        if (e.actionMasked != MotionEvent.ACTION_UP) return true
        when {
            close.contains(e.x, e.y) -> onClose?.invoke()
            else -> {
                val hit = cards.firstOrNull { it.first.contains(e.x, e.y) }
                // The first card whose rectangle contains the point wins; a tap on the header or
                // background closes the picker.
                if (hit != null) onPick?.invoke(hit.second) else onClose?.invoke()
            }
        }
        return true
    }
}
