/*
 * Draws one or two weapon cards from the pri and sec slots and turns a tap on the inactive half
 * into a switch request. Setting hasSec or active invalidates the view, so onDraw recomputes every
 * card rectangle from the current width and these two flags. Slot fields are plain vars that are
 * only read at draw time, so whoever changes them has to call invalidate. onDraw and onTouchEvent
 * share the same layout: index 0 is primary on the left and index 1 is secondary on the right.
 */
package com.mirezo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

/**
 * Per-weapon ammo readout. Shows the primary slot, and the secondary slot next to it when one is
 * present. Each side is its own pill and is also a button: in split mode, tapping the non-active pill
 * requests a switch. The active weapon pill is brighter with an accent bottom edge.
 */
class WeaponBar(ctx: Context) : View(ctx) {

    /**
     * Mutable holder that onDraw reads each frame: bmp is the icon, name is the uppercase label,
     * and mag turns the active ammo text red when it is 0.
     */
    class Slot { var bmp: Bitmap? = null; var mag = 0; var reserve = 0; var id = ""; var name = "" }
    val pri = Slot(); val sec = Slot()
    // Whether a secondary weapon is present: 1 weapon => centred card; 2 => split into two cards.
    var hasSec = false
        set(v) { field = v; invalidate() }
    /** Which slot is active: 0=primary (left), 1=secondary (right) -- for the accent + brightness. */
    var active = 0
        set(v) { field = v; invalidate() }
    /** Invoked when the NON-active pill is tapped. */
    var onSwitch: (() -> Unit)? = null
    /** Switch-in-progress flag; only stored here. */
    var switching = false

    /**
     * Density that scales every dp size below into pixels.
     */
    private val d = resources.displayMetrics.density
    private val cardP = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * SRC_IN with a fixed grey paints every opaque icon pixel that one colour and keeps only the
     * bitmap's alpha shape; onDraw then lowers this paint's alpha to dim inactive icons.
     */
    private val img = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        .apply { colorFilter = PorterDuffColorFilter(Color.rgb(176, 182, 188), PorterDuff.Mode.SRC_IN) }
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val r = RectF()

    /**
     * Gap between split cards in dp; it is multiplied by d wherever it is used.
     */
    private val gap = 6f

    /** Bounds of card i in local coords (column 0 = left / primary, 1 = right / secondary). A single
     *  weapon is CENTRED (0.25..0.75) instead of hugging the left edge. */
    private fun cardRect(i: Int, out: RectF) {
        val w = width.toFloat(); val h = height.toFloat()
        if (!hasSec) { out.set(w * 0.25f, 0f, w * 0.75f, h); return }
        // Example with width 400 and d 2: the gap is 12px, so cw = (400 - 12) / 2 = 194, card 0
        // spans 0..194 and card 1 spans 206..400. With one weapon the card spans 100..300.
        val cw = (w - gap * d) / 2f
        val left = i * (cw + gap * d)
        out.set(left, 0f, left + cw, h)
    }

    override fun onDraw(c: Canvas) {
        // With one weapon only the primary is drawn, so that card is accented only while active is
        // 0.
        val n = if (hasSec) 2 else 1
        for (i in 0 until n) {
            val s = if (i == 0) pri else sec
            val act = (i == active)
            cardRect(i, r)
            // Each card: translucent fill, accent underline on the active one, and a faint outline
            // that is brighter on the active card.
            cardP.style = Paint.Style.FILL
            cardP.color = Color.argb(if (act) 120 else 70, 8, 11, 16)
            c.drawRoundRect(r, 6f * d, 6f * d, cardP)
            // The accent underline is 3dp tall at the card's bottom edge, inset 6dp from each
            // side.
            if (act) { cardP.color = HudView.ACCENT; c.drawRect(r.left + 6 * d, r.bottom - 3 * d, r.right - 6 * d, r.bottom, cardP) }
            cardP.style = Paint.Style.STROKE; cardP.strokeWidth = 1f * d
            cardP.color = Color.argb(if (act) 160 else 70, 255, 255, 255)
            c.drawRoundRect(r, 6f * d, 6f * d, cardP)

            val b = s.bmp
            // icon: left-aligned, centred vertically within the upper half of the card.
            val avail = r.height() * 0.50f
            if (b != null && b.width > 0) {
                // The icon is scaled to half the card height, and its width is capped at 62% of
                // the card. Example: card 194x60, bitmap 100x50, avail 30, so iw = 60 (under the
                // 120.28 cap) and ih = 30.
                var iw = b.width * avail / b.height; if (iw > r.width() * 0.62f) iw = r.width() * 0.62f
                val ih = iw * b.height / b.width
                val iL = r.left + 6 * d; val iT = r.top + 4 * d + (avail - ih) / 2f
                img.alpha = if (act) 235 else 120
                c.drawBitmap(b, null, RectF(iL, iT, iL + iw, iT + ih), img)
            }
            // weapon name, bottom-left -- small and dimmer than the ammo text on the right.
            tp.textAlign = Paint.Align.LEFT; tp.textSize = 8.5f * d
            tp.color = Color.argb(if (act) 255 else 150, 255, 255, 255)
            c.drawText(s.name.uppercase(), r.left + 6 * d, r.bottom - 5 * d, tp)
            // Ammo labels on two lines, right-aligned.
            // Inactive cards dim hard so the ACTIVE weapon reads brightest even when both slots are loaded.
            tp.textAlign = Paint.Align.RIGHT; tp.textSize = 8.5f * d
            // The label width is measured at 8.5dp, before the text size changes, so the larger
            // ammo line can end 5dp left of where this right-aligned label begins.
            val labW = tp.measureText("/ ${s.reserve}")
            tp.color = Color.argb(if (act) 190 else 120, 255, 255, 255)
            c.drawText("/ ${s.reserve}", r.right - 6 * d, r.top + 15 * d, tp)
            tp.textSize = (if (act) 13f else 10f) * d
            // Only the active card shows an empty magazine in HudView.ENEMY; inactive cards stay a
            // dim white whatever the count.
            tp.color = if (act) (if (s.mag == 0) HudView.ENEMY else Color.WHITE)
            else Color.argb(150, 255, 255, 255)
            c.drawText("${s.mag}", r.right - 11 * d - labW, r.top + 22 * d, tp)
        }
    }

    /** Tap-to-switch: in split mode the bar takes the tap; a tap released over the half of the
     *  non-active slot invokes [onSwitch]. Single-weapon mode ignores touches. */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The side is chosen by the view's midpoint, not by the card rects. With the 400px
        // example, x 201..205 falls in the gap yet still counts as side 1.
        if (e.actionMasked == MotionEvent.ACTION_UP && hasSec) {
            val side = if (e.x > width / 2f) 1 else 0; if (side != active) onSwitch?.invoke()
        }
        // Returning false in single mode declines the gesture, so the touch stream goes to views
        // underneath.
        return hasSec
    }
}
