/*
 * Maps a float between min and max onto a vertical track and back. yOf turns a value into a y
 * coordinate for drawing, and setFromY inverts that for touches. Touches update value through its
 * clamping setter, which invalidates the view, and onChange fires only when the value actually
 * changes. The dragging flag is set on down and cleared on up or cancel; it enlarges the thumb. On
 * down the parent is asked not to intercept, so scrolling containers can't take the drag.
 */
package com.mirezo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.ceil

/**
 * Vertical zoom slider (1.5x–6x by default) with "+" at the top and "−" at the bottom. Fill-based:
 * the accent fill rises from the bottom to the thumb's value; the live readout sits next to the
 * thumb. Drag it (or tap a spot) to set the value.
 */
class ZoomSlider(ctx: Context) : View(ctx) {
    var min = 1.5f; var max = 6f
    /**
     * The setter clamps to min..max as they are at assignment time; later changes to min or max
     * don't re-clamp the stored value.
     */
    var value = 4f
        set(v) { field = v.coerceIn(min, max); invalidate() }
    var onChange: ((Float) -> Unit)? = null

    private val d = resources.displayMetrics.density
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER }
    private val fp = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The track runs from 20dp below the top to 20dp above the bottom and sits 24dp in from the
     * right edge.
     */
    private val topY get() = 20f * d
    private val bottomY get() = height - 20f * d
    private val trackX get() = width - 24f * d
    /**
     * The divisor is floored at 0.01 so that min == max can't divide by zero. Example: height 400,
     * d 2, so top is 40 and bottom is 360. A value of 4 gives (4 - 1.5) / 4.5 ≈ 0.556, and 360 -
     * 0.556 × 320 ≈ 182.
     */
    private fun yOf(v: Float) = bottomY - (((v - min) / (max - min).coerceAtLeast(0.01f)) * (bottomY - topY))

    override fun onDraw(c: Canvas) {
        val cx = trackX
        // Dark rounded track behind the slider.
        fp.style = Paint.Style.FILL
        fp.color = Color.argb(150, 8, 11, 16)
        val pill = RectF(cx - 11f * d, topY - 8f * d, cx + 11f * d, bottomY + 8f * d)
        c.drawRoundRect(pill, 11f * d, 11f * d, fp)
        // Integer tick marks in faded white.
        fp.color = Color.argb(200, 255, 255, 255); fp.strokeWidth = 1.2f * d
        // Ticks start at the first integer at or above min; for 1.5..6 they fall at 2, 3, 4, 5 and
        // 6. The 0.01 tolerance keeps a tick at max itself.
        var v = ceil(min); while (v <= max + 0.01f) { val y = yOf(v); c.drawLine(cx - 6f * d, y, cx + 6f * d, y, fp); v += 1f }
        // Accent fill from the bottom up to the thumb.
        val tyv = yOf(value)
        fp.color = HudView.ACCENT
        c.drawRect(cx - 2.5f * d, tyv, cx + 2.5f * d, bottomY, fp)
        // Thumb: white disc + accent core, larger while dragging.
        val br = if (dragging) 14f * d else 12f * d
        fp.color = Color.WHITE; c.drawCircle(cx, tyv, br, fp)
        fp.color = HudView.ACCENT; c.drawCircle(cx, tyv, br * 0.55f, fp)
        // "−" at the bottom, "+" at the top.
        tp.textSize = 14f * d; tp.color = Color.WHITE
        c.drawText("+", cx, topY - 9f * d + 5f * d, tp)
        c.drawText("−", cx, bottomY + 9f * d + 5f * d, tp)
        // Live value readout, to the LEFT of the thumb, kept inside the view vertically.
        val txt = String.format("%.1f", value) + "×"
        tp.textSize = 14f * d
        val tw = tp.measureText(txt) + 12 * d
        // The readout box sits 6dp left of the thumb's edge but never past x 0. Its centre follows
        // the thumb and is clamped so the 22dp-tall box stays inside the view.
        val tcx = (cx - br - 6f * d - tw).coerceAtLeast(0f)
        val ty = tyv.coerceIn(22f * d / 2, height - 22f * d / 2)
        fp.color = Color.argb(190, 8, 11, 16); c.drawRoundRect(RectF(tcx, ty - 22f * d / 2, tcx + tw, ty + 22f * d / 2), 6f * d, 6f * d, fp)
        tp.color = Color.WHITE; c.drawText(txt, tcx + tw / 2, ty + 5f * d, tp)
    }

    private var dragging = false
    private fun setFromY(y: Float) {
        // This is the inverse of yOf, with the divisor floored at 1px. Example: y 200 with top 40
        // and bottom 360 gives f = 160 / 320 = 0.5, so the value is 1.5 + 0.5 × 4.5 = 3.75.
        val f = ((bottomY - y) / (bottomY - topY).coerceAtLeast(1f)).coerceIn(0f, 1f)
        val nv = (min + f * (max - min)).coerceIn(min, max)
        if (nv != value) { value = nv; onChange?.invoke(value) }
    }
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // A tap without a drag still sets the value right away from the down position.
            MotionEvent.ACTION_DOWN -> { dragging = true; parent?.requestDisallowInterceptTouchEvent(true); setFromY(e.y) }
            MotionEvent.ACTION_MOVE -> setFromY(e.y)
            MotionEvent.ACTION_UP -> { setFromY(e.y); dragging = false; invalidate() }
            MotionEvent.ACTION_CANCEL -> { dragging = false; invalidate() }
        }
        // Always claims the touch, so every move and up in the gesture arrives here.
        return true
    }
}
