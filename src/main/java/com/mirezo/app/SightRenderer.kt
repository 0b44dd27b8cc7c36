/*
 * Renders a gun-sight overlay onto a Canvas around an aim point. If a PNG for the sight exists in
 * assets, it is stretched into a fixed rectangle around that point; otherwise the sight is built
 * from gradient and blur shapes. draw is the only entry point. It applies an eased slide-in offset
 * from t, tries the bitmap cache, and otherwise dispatches on the sight name to a builder.
 * Builders layer the same helpers back to front: body for the mount, tower and post for the front
 * sight, then rearBlur for the out-of-focus rear piece. All helpers share one Paint and one Path,
 * so each starts with reset() and none relies on paint state left by another.
 */
package com.mirezo.app

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

/**
 * Draws weapon sights: a cached PNG from assets/sights when one exists, otherwise a
 * procedural vector rendering (gradients/blurs). Rear sight near the eye is blurred,
 * the front post stays sharp; the aim point sits on the front post.
 */
class SightRenderer(private val dp: Float, private val assets: AssetManager? = null) {

    /**
     * One Paint shared by every helper. reset() clears only shader, mask filter, alpha, style and
     * cap, so color and stroke width carry over between calls. Any solid fill or stroke must
     * therefore set its own color and width first.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * Destination rectangle for the cached bitmap, refilled on every draw instead of being
     * allocated each frame.
     */
    private val dst = RectF()
    /**
     * Shared scratch path. body, tower, post and glass each call path.reset() before using it, so
     * it never holds a shape across helper calls. Shapes that builders draw later are built as
     * local Path objects instead.
     */
    private val path = Path()
    /**
     * Blur radii scale with dp so the softening looks the same at every screen density. The
     * rear-sight blur is 6dp, the soft housing edge is 2.2dp and the reticle halo is 4dp.
     */
    private val blurRear = BlurMaskFilter(6f * dp, BlurMaskFilter.Blur.NORMAL)
    private val blurSoft = BlurMaskFilter(2.2f * dp, BlurMaskFilter.Blur.NORMAL)
    private val glow = BlurMaskFilter(4f * dp, BlurMaskFilter.Blur.NORMAL)

    /**
     * Bitmaps keyed by sight id. A null value is stored when there is no art or loading fails.
     */
    private val bmps = HashMap<String, Bitmap?>()
    private fun bitmap(id: String): Bitmap? {
        return bmps[id] ?: run {
            // Once four entries are held, the next miss recycles every cached bitmap and empties
            // the map before loading. Example: with a, b, c and d cached, a request for e recycles
            // all four and leaves only e. A bitmap from an earlier call must not be drawn after
            // such an eviction.
            if (bmps.size > 3) { bmps.values.forEach { it?.recycle() }; bmps.clear() }
            // Any exception from opening or decoding sights/sight_<id>.png becomes null, as does a
            // null AssetManager. Either way, draw falls back to the procedural drawing.
            val b = runCatching {
                assets?.open("sights/sight_${id}.png")
                    ?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            bmps[id] = b; b
        }
    }

    /**
     * Builds a horizontal five-stop gradient from x0 to x1: dark, base, highlight at the centre,
     * base, dark. This makes a flat shape read as rounded metal. CLAMP extends the dark edge
     * colour beyond x0 and x1.
     */
    private fun hShade(x0: Float, x1: Float, base: Int = steel): LinearGradient =
        LinearGradient(x0, 0f, x1, 0f,
            intArrayOf(dark, base, steelHi, base, dark),
            floatArrayOf(0f, .28f, .5f, .72f, 1f), Shader.TileMode.CLAMP)

    private val dark = Color.rgb(13, 14, 16)
    private val steel = Color.rgb(46, 50, 56)
    private val steelHi = Color.rgb(92, 99, 108)

    private fun reset() {
        paint.shader = null; paint.maskFilter = null; paint.alpha = 255
        paint.style = Paint.Style.FILL; paint.strokeCap = Paint.Cap.BUTT
    }

    /** Slide up from below (eased). ax/ay = aim point (front dot). */
    fun draw(c: Canvas, sight: String, ax: Float, ay: Float, w: Float, h: Float,
             t: Float, reticle: Int) {
        // Cubic ease-out of t. t=0 gives 0, t=0.5 gives 1−0.125=0.875, and t=1 gives 1. t is not
        // clamped here: t=2 gives ease 2, and the drawing shifts upward.
        val ease = 1f - (1f - t) * (1f - t) * (1f - t)
        // This save is matched by a restore on both return paths, so the translate never leaks to
        // the caller's canvas.
        c.save()
        // Downward offset of (1−ease)·0.55·h. With h=1000 px, t=0 shifts the drawing 550 px and
        // t=0.5 shifts it 68.75 px.
        c.translate(0f, (1f - ease) * h * 0.55f)
        val art = bitmap(sight)
        if (art != null) {
            // Pre-rendered sight art replaces the procedural drawing, placed around the aim point.
            dst.set(ax - 460f * dp, ay - 180f * dp, ax + 460f * dp, ay + 280f * dp)
            c.drawBitmap(art, null, dst, bitmapPaint)
            c.restore(); reset(); return
        }
        // Names not listed here, including "red", fall through to tubeOptic with kind "red". That
        // is the only optic kind drawn with rail teeth.
        when (sight) {
            "holo" -> holo(c, ax, ay, w, h, reticle)
            "bead" -> bead(c, ax, ay, w, h)
            "ring" -> tubeOptic(c, sight, ax, ay, w, h, reticle)
            "carry" -> tubeOptic(c, sight, ax, ay, w, h, reticle)
            "aug" -> tubeOptic(c, sight, ax, ay, w, h, reticle)
            "peep" -> peep(c, ax, ay, w, h)
            "notch" -> notch(c, ax, ay, w, h)
            "diopter" -> diopter(c, ax, ay, w, h)
            "ak" -> ak(c, ax, ay, w, h)
            else -> tubeOptic(c, "red", ax, ay, w, h, reticle)
        }
        c.restore(); reset()
    }

    /** AK-style sights: hooded front post with a blurred rear leaf carrying a V notch. */
    private fun ak(c: Canvas, ax: Float, ay: Float, w: Float, h: Float) {
        // Brown-tinted mount starting 42dp below the aim point, with no rail teeth.
        body(c, ax, ay + 42 * dp, w, h, 24 * dp, w * 0.44f, Color.rgb(52, 44, 38), rail = false)
        tower(c, ax, ay + 44 * dp, ay + 14 * dp, 28 * dp, 12f * dp)
        reset()
        // hooded front sight with a pointed post
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 4 * dp
        paint.shader = hShade(ax - 16f * dp, ax + 16f * dp)
        // Android angles run clockwise from 3 o'clock. This arc starts 25° above the right side,
        // sweeps 230° down around the bottom, and ends 25° above the left side, leaving the top
        // 130° open. Its oval is 30dp wide and centred 6dp below the aim point.
        c.drawArc(RectF(ax - 15f * dp, ay - 9 * dp, ax + 15f * dp, ay + 21 * dp),
            -25f, 230f, false, paint)
        // The pointed tip of the post sits exactly on (ax, ay).
        post(c, ax, ay, 3.4f * dp, 16f * dp, pointed = true)
        // rear sight leaf with a V notch under the aim point
        val p = Path().apply {
            // Leaf outline: a flat top at ay+12dp from ±112dp, sloping out to ±125dp.
            moveTo(ax - 125f * dp, ay + 16f * dp); lineTo(ax - 112f * dp, ay + 12f * dp)
            // V notch: from ±20dp the edges meet at (ax, ay+34dp), so the post tip sits 34dp above
            // the bottom of the V.
            lineTo(ax - 20f * dp, ay + 12f * dp)
            lineTo(ax, ay + 34 * dp)
            lineTo(ax + 20f * dp, ay + 12f * dp)
            lineTo(ax + 112f * dp, ay + 12f * dp)
            lineTo(ax + 125f * dp, ay + 16f * dp); lineTo(ax + 125f * dp, ay + 60 * dp)
            // Below ay+60dp the leaf narrows to ±70dp, then flares to ±90dp and runs to 1.6h, past
            // the bottom of the view.
            lineTo(ax + 70f * dp, ay + 60 * dp); lineTo(ax + 90f * dp, h * 1.6f)
            lineTo(ax - 90f * dp, h * 1.6f); lineTo(ax - 70f * dp, ay + 60 * dp)
            lineTo(ax - 125f * dp, ay + 60 * dp); close()
        }
        // The gradient spans ±120dp, about the leaf's width, so its highlight lines up with the
        // notch.
        rearBlur(c, p, ax - 120f * dp, ax + 120f * dp)
    }

    /** Peep sight: front post between two ears, seen through a blurred rear disc with an
     *  open central aperture. */
    private fun peep(c: Canvas, ax: Float, ay: Float, w: Float, h: Float) {
        body(c, ax, ay + 52 * dp, w, h, 30f * dp, w * 0.5f)
        tower(c, ax, ay + 54 * dp, ay + 16f * dp, 34 * dp, 16f * dp)
        reset()
        paint.shader = hShade(ax - 14f * dp, ax + 14f * dp)
        // Two ears, each 4.5dp wide with inner edges 8.5dp either side of the aim point, from 2dp
        // above it to 18dp below.
        c.drawRect(ax - 13f * dp, ay - 2 * dp, ax - 8.5f * dp, ay + 18f * dp, paint)
        c.drawRect(ax + 8.5f * dp, ay - 2 * dp, ax + 13f * dp, ay + 18f * dp, paint)
        post(c, ax, ay, 4.2f * dp, 18f * dp)
        // rear disc as a winding path: solid blur with a clear central ring
        val disc = Path().apply {
            // Under winding fill, the counter-clockwise inner circle cancels the disc, leaving a
            // 30dp-radius clear hole around the aim point, while the block adds to the disc.
            fillType = Path.FillType.WINDING
            addCircle(ax, ay, 86f * dp, Path.Direction.CW)      // disc edge
            addCircle(ax, ay, 30f * dp, Path.Direction.CCW)     // open aperture (canvas shows)
            // block below the disc down to the bottom of the view
            addRect(ax - 66f * dp, ay + 70 * dp, ax + 66f * dp, h * 1.6f, Path.Direction.CW)
        }
        rearBlur(c, disc, ax - 90f * dp, ax + 90f * dp)
    }

    /** Diopter sight: ringed front post seen through a blurred rear aperture disc. */
    private fun diopter(c: Canvas, ax: Float, ay: Float, w: Float, h: Float) {
        body(c, ax, ay + 46 * dp, w, h, 24 * dp, w * 0.42f)
        tower(c, ax, ay + 48 * dp, ay + 18 * dp, 26f * dp, 12 * dp)
        reset()
        // front ring around the post
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 4.5f * dp
        paint.shader = hShade(ax - 17f * dp, ax + 17f * dp)
        // Ring of radius 15dp centred 5dp below the aim point, so the post tip sits inside the
        // ring's upper half.
        c.drawCircle(ax, ay + 5 * dp, 15 * dp, paint)
        post(c, ax, ay, 3.2f * dp, 20 * dp, pointed = true)
        val disc = Path().apply {
            fillType = Path.FillType.WINDING
            // Same construction as the peep, smaller: a 70dp disc with a 26dp aperture.
            addCircle(ax, ay, 70 * dp, Path.Direction.CW)
            addCircle(ax, ay, 26f * dp, Path.Direction.CCW)
            addRect(ax - 52f * dp, ay + 56 * dp, ax + 52f * dp, h * 1.6f, Path.Direction.CW)
        }
        rearBlur(c, disc, ax - 75f * dp, ax + 75f * dp)
    }

    /** Notch sight: front post between two ears, seen through a blurred rear blade with a
     *  square notch. */
    private fun notch(c: Canvas, ax: Float, ay: Float, w: Float, h: Float) {
        body(c, ax, ay + 40 * dp, w, h, 34 * dp, w * 0.52f, rail = false)
        tower(c, ax, ay + 42 * dp, ay + 16 * dp, 30 * dp, 14f * dp)
        reset()
        paint.shader = hShade(ax - 12f * dp, ax + 12f * dp)
        c.drawRect(ax - 11f * dp, ay + 6f * dp, ax - 7f * dp, ay + 18f * dp, paint)
        c.drawRect(ax + 7f * dp, ay + 6f * dp, ax + 11f * dp, ay + 18f * dp, paint)
        post(c, ax, ay, 3.6f * dp, 18f * dp)
        // rear blade spanning the view, notched under the post
        val blade = Path().apply {
            // The blade runs from −w to 2w, so it covers the whole width for any ax inside the
            // view. Its top edge is at ay+14dp.
            moveTo(-w, ay + 14f * dp); lineTo(ax - 11f * dp, ay + 14f * dp)
            // Square notch 22dp wide and 18dp deep, from ay+14dp to ay+32dp, centred under the
            // post.
            lineTo(ax - 11f * dp, ay + 32f * dp); lineTo(ax + 11f * dp, ay + 32f * dp)
            lineTo(ax + 11f * dp, ay + 14f * dp); lineTo(2 * w, ay + 14f * dp)
            lineTo(2 * w, h * 1.6f); lineTo(-w, h * 1.6f); close()
        }
        // Outside ±140dp, CLAMP fills the rest of the wide blade with the dark end colour.
        rearBlur(c, blade, ax - 140f * dp, ax + 140f * dp)
    }

    /**
     * Draws the mount as a trapezoid: topW wide at baseY, widening to botW at 1.6h. A faint 1.2dp
     * line marks its top edge.
     */
    private fun body(c: Canvas, ax: Float, baseY: Float, w: Float, h: Float,
                     topW: Float, botW: Float, tint: Int = steel, rail: Boolean = true) {
        reset()
        // 1.6h lies below the view, and the slide offset only moves content down, so the bottom
        // edge never shows.
        val botY = h * 1.6f
        path.reset(); path.moveTo(ax - topW / 2, baseY); path.lineTo(ax + topW / 2, baseY)
        path.lineTo(ax + botW / 2, botY); path.lineTo(ax - botW / 2, botY); path.close()
        paint.shader = hShade(ax - botW / 2, ax + botW / 2, tint); c.drawPath(path, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.2f * dp
        paint.color = Color.argb(90, 150, 158, 168)
        c.drawLine(ax - topW / 2, baseY, ax + topW / 2, baseY, paint)
        paint.style = Paint.Style.FILL
        if (!rail) return
        // Picatinny teeth marching toward the viewer, perspective-compressed
        for (i in 1..14) {
            // f² bunches teeth near the base and spreads them toward the viewer. Example for i=7:
            // t=0.25, y is a quarter of the way from baseY to 1.05h, and thickness is
            // 1.2+7·0.25=2.95dp.
            val f = i / 14f
            val t = f * f
            val y = baseY + (h * 1.05f - baseY) * t
            val tw = topW + (botW * 0.55f - topW) * t
            val th = 1.2f + 7f * t
            paint.color = Color.argb(200, 8, 9, 11)
            // Each tooth is a dark bar 0.64× the interpolated width, with a lighter lip below it
            // that grows with f.
            c.drawRect(ax - tw * 0.32f, y, ax + tw * 0.32f, y + th * dp, paint)
            paint.color = Color.argb(70, 140, 148, 158)
            c.drawRect(ax - tw * 0.32f, y + th * dp, ax + tw * 0.32f, y + th * dp + 0.8f * dp + f * dp, paint)
        }
    }

    /**
     * Trapezoid riser: wBase wide at yBase, tapering to wTop at yTop.
     */
    private fun tower(c: Canvas, ax: Float, yBase: Float, yTop: Float, wBase: Float, wTop: Float) {
        reset()
        path.reset(); path.moveTo(ax - wBase / 2, yBase); path.lineTo(ax - wTop / 2, yTop)
        path.lineTo(ax + wTop / 2, yTop); path.lineTo(ax + wBase / 2, yBase); path.close()
        paint.shader = hShade(ax - wBase / 2, ax + wBase / 2); c.drawPath(path, paint)
        paint.shader = null
    }

    private fun post(c: Canvas, ax: Float, ay: Float, wd: Float, len: Float, pointed: Boolean = false) {
        reset()
        path.reset()
        if (pointed) {
            // front sight blade with a pointed tip
            path.moveTo(ax, ay); path.lineTo(ax + wd / 2, ay + wd * 0.8f)
            path.lineTo(ax + wd / 2, ay + len); path.lineTo(ax - wd / 2, ay + len)
            path.lineTo(ax - wd / 2, ay + wd * 0.8f); path.close()
        } else {
            // Flat post: a plain rectangle whose top edge lies on the aim point.
            path.addRect(ax - wd / 2, ay, ax + wd / 2, ay + len, Path.Direction.CW)
        }
        paint.shader = hShade(ax - wd / 2, ax + wd / 2); c.drawPath(path, paint); paint.shader = null
        // light 1dp highlight along the top edge of the post
        paint.color = Color.argb(150, 170, 178, 188)
        c.drawRect(ax - wd / 2, ay, ax + wd / 2, ay + 1f * dp, paint)
    }

    /**
     * Fills p with a darker steel gradient through the 6dp blur at alpha 245, so the rear piece is
     * slightly see-through. The final reset keeps the blur from reaching later draws.
     */
    private fun rearBlur(c: Canvas, p: Path, x0: Float, x1: Float, alpha: Int = 245) {
        reset()
        paint.shader = hShade(x0, x1, Color.rgb(30, 33, 37))
        paint.maskFilter = blurRear; paint.alpha = alpha
        c.drawPath(p, paint)
        reset()
    }

    /** Tube optic (red dot, ring, carry, aug): mount, tinted glass, housing ring and reticle. */
    private fun tubeOptic(c: Canvas, kind: String, ax: Float, ay: Float, w: Float, h: Float, reticle: Int) {
        // Glass radius by kind: carry 82dp, aug 92dp, ring 70dp, anything else 64dp. carry and aug
        // also get a 26dp housing instead of 16dp.
        val r = (when (kind) { "carry" -> 82f; "aug" -> 92f; "ring" -> 70f; else -> 64f }) * dp
        val tubeW = (if (kind == "carry" || kind == "aug") 26f else 16f) * dp
        // mount below the optic
        body(c, ax, ay + r * 0.6f, w, h, r * 1.2f, w * 0.6f, rail = kind == "red")
        reset(); paint.shader = hShade(ax - r * 0.7f, ax + r * 0.7f)
        // Column from just below the housing to 1.6h, 1.1r wide. For "red" it starts 64+9.6=73.6dp
        // below the aim point.
        c.drawRect(ax - r * 0.55f, ay + r + tubeW * 0.6f, ax + r * 0.55f, h * 1.6f, paint)
        paint.shader = null
        // Warm tint only for "red"; every other kind gets a blue tint.
        glass(c, ax, ay, r, if (kind == "red") Color.rgb(255, 120, 70) else Color.rgb(110, 170, 255))
        // housing ring + inner edge
        val ring = Path().apply {
            // Even-odd fill leaves only the band between r and r+tubeW, so the housing never
            // covers the glass.
            fillType = Path.FillType.EVEN_ODD
            addCircle(ax, ay, r + tubeW, Path.Direction.CW)
            addCircle(ax, ay, r, Path.Direction.CW)
        }
        reset(); paint.shader = hShade(ax - r - tubeW, ax + r + tubeW, Color.rgb(36, 39, 44))
        paint.maskFilter = blurSoft; c.drawPath(ring, paint); reset()
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.6f * dp
        paint.color = Color.argb(120, 150, 160, 172)
        // Thin light line just outside the glass edge.
        c.drawCircle(ax, ay, r + 1f * dp, paint)
        reset()
        when (kind) {
            "ring" -> { glowRing(c, ax, ay, 15 * dp, 1.7f * dp, reticle); glowDot(c, ax, ay, 2.0f * dp, reticle) }
            "carry" -> {
                // dark circle with a post stem running down to the housing
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.8f * dp
                paint.color = Color.rgb(10, 10, 10)
                c.drawCircle(ax, ay, 20 * dp, paint); paint.strokeWidth = 2.2f * dp
                // Stem from the bottom of the 20dp circle down to the glass edge at ay+r.
                c.drawLine(ax, ay + 20 * dp, ax, ay + r, paint); reset()
                glowDot(c, ax, ay, 2.2f * dp, reticle)
            }
            "aug" -> { // black circle + center dot
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.4f * dp
                // Unlike the other kinds, the aug reticle ignores the reticle colour and is always
                // near-black.
                paint.color = Color.rgb(8, 8, 8); c.drawCircle(ax, ay, 24 * dp, paint)
                reset(); paint.color = Color.rgb(8, 8, 8); c.drawCircle(ax, ay, 2.0f * dp, paint)
            }
            else -> glowDot(c, ax, ay, 2.6f * dp, reticle)
        }
    }

    private fun glass(c: Canvas, cx: Float, cy: Float, r: Float, tint: Int) {
        reset()
        // Radial tint that is clear at the centre, reaches alpha 30 at 0.7r and alpha 95 at the
        // rim, so the glass darkens toward its edge.
        paint.shader = RadialGradient(cx, cy, r,
            intArrayOf(0, Color.argb(30, Color.red(tint), Color.green(tint), Color.blue(tint)),
                Color.argb(95, Color.red(tint), Color.green(tint), Color.blue(tint))),
            floatArrayOf(0f, .7f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, paint)
        paint.shader = null
        paint.color = Color.argb(26, 255, 255, 255)
        // Clips to the lens so the glare band cannot spill outside it. The save/restore pair
        // confines the clip to this glare pass.
        c.save(); val cp = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }; c.clipPath(cp)
        // Glare quadrilateral: a diagonal strip across the upper-left of the lens.
        path.reset(); path.moveTo(cx - r, cy - r * 0.2f)
        path.lineTo(cx - r * 0.2f, cy - r); path.lineTo(cx + r * 0.05f, cy - r)
        path.lineTo(cx - r, cy + r * 0.05f); path.close(); c.drawPath(path, paint)
        c.restore()
    }

    private fun glowDot(c: Canvas, x: Float, y: Float, r: Float, col: Int) {
        reset(); paint.color = col; paint.maskFilter = glow; paint.alpha = 170
        // Blurred halo 2.2× the dot radius at alpha 170. The 2.6dp red dot gets a 5.72dp halo,
        // then a solid dot and a pale core at 0.4r.
        c.drawCircle(x, y, r * 2.2f, paint)
        reset(); paint.color = col; c.drawCircle(x, y, r, paint)
        paint.color = Color.argb(200, 255, 235, 225); c.drawCircle(x, y, r * 0.4f, paint)
    }

    private fun glowRing(c: Canvas, x: Float, y: Float, r: Float, wd: Float, col: Int) {
        // A blurred stroke 2.5× wide at alpha 140 goes down first, then the crisp stroke of width
        // wd on top.
        reset(); paint.style = Paint.Style.STROKE; paint.color = col; paint.strokeWidth = wd * 2.5f
        paint.maskFilter = glow; paint.alpha = 140; c.drawCircle(x, y, r, paint)
        paint.maskFilter = null; paint.alpha = 255; paint.strokeWidth = wd
        c.drawCircle(x, y, r, paint); reset()
    }

    /** Holographic sight: housing + glass window + illuminated ring with four ticks and a center dot. */
    private fun holo(c: Canvas, ax: Float, ay: Float, w: Float, h: Float, reticle: Int) {
        // The window is 192dp × 128dp, centred on the aim point.
        val hw = 96 * dp; val hh = 64 * dp; val top = ay - hh; val bot = ay + hh
        body(c, ax, bot + 10 * dp, w, h, hw * 2.2f, w * 0.7f)
        // side plates of the mount
        reset()
        paint.shader = hShade(ax - hw - 20f * dp, ax + hw + 20f * dp)
        c.drawRect(ax - hw - 12f * dp, bot, ax + hw + 12f * dp, h * 1.6f, paint); paint.shader = null
        // window (very transparent) + rear frame
        val win = RectF(ax - hw, top, ax + hw, bot)
        paint.shader = LinearGradient(0f, top, 0f, bot,
            intArrayOf(Color.argb(70, 255, 150, 90), Color.argb(18, 120, 190, 255), Color.argb(60, 90, 160, 255)),
            null, Shader.TileMode.CLAMP)
        c.drawRoundRect(win, 8f * dp, 8f * dp, paint); paint.shader = null
        val frame = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            // The frame band extends 15dp past each side, 24dp above and 12dp below the window.
            // Even-odd fill keeps the window itself open.
            addRoundRect(RectF(ax - hw - 15f * dp, top - 24 * dp, ax + hw + 15f * dp, bot + 12f * dp),
                14f * dp, 14f * dp, Path.Direction.CW)
            addRoundRect(win, 8f * dp, 8f * dp, Path.Direction.CW)
        }
        reset(); paint.shader = hShade(ax - hw - 15f * dp, ax + hw + 15f * dp, Color.rgb(38, 41, 46))
        paint.maskFilter = blurSoft; c.drawPath(frame, paint); reset()
        // illuminated ring + 4 ticks
        glowRing(c, ax, ay, 27f * dp, 2.0f * dp, reticle)
        // Stroke colour comes straight from reticle, alpha included.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.0f * dp; paint.color = reticle
        repeat(4) { i ->
            val a = Math.toRadians(90.0 * i)
            c.drawLine(ax + Math.cos(a).toFloat() * 27f * dp, ay + Math.sin(a).toFloat() * 27f * dp,
                ax + Math.cos(a).toFloat() * 33f * dp, ay + Math.sin(a).toFloat() * 33f * dp, paint)
        }
        reset(); glowDot(c, ax, ay, 2.2f * dp, reticle)
    }

    /** Bead front sight: a gold bead on a dark shank running down the rail, with a blurred
     *  rear block below. */
    private fun bead(c: Canvas, ax: Float, ay: Float, w: Float, h: Float) {
        // Narrow 12dp mount starting just 5dp below the bead, with no rail teeth.
        body(c, ax, ay + 5 * dp, w, h, 12f * dp, w * 0.28f, rail = false)
        // front sight shank drops forward (perspective up the rail)
        reset()
        for (i in 0..12) {
            // Thirteen slices with t=f² run from ay+4dp down to 1.1h. Each is half-width
            // 3dp+0.06w·t, so the shank thickens toward the viewer.
            val f = i / 12f; val t = f * f
            val y = ay + 4f * dp + (h * 1.1f - ay) * t
            val sw = 3 * dp + w * 0.06f * t
            paint.color = Color.argb(220, 10, 11, 13)
            c.drawRect(ax - sw, y, ax + sw, y + (1f + 6f * t) * dp, paint)
        }
        // the bead: gold sphere shaded with a radial gradient
        paint.shader = RadialGradient(ax - 1.2f * dp, ay - 1.2f * dp, 4.2f * dp,
            intArrayOf(Color.rgb(255, 238, 170), Color.rgb(200, 150, 60), Color.rgb(90, 60, 20)),
            floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(ax, ay, 3.6f * dp, paint)
        reset(); val bz = Path().apply {
            // Rear block: 140dp wide at 0.82h, flaring to 300dp at 1.6h.
            moveTo(ax - 70 * dp, h * 0.82f); lineTo(ax + 70 * dp, h * 0.82f)
            lineTo(ax + 150 * dp, h * 1.6f); lineTo(ax - 150 * dp, h * 1.6f); close()
        }
        rearBlur(c, bz, ax - 150 * dp, ax + 150 * dp)
    }

    /**
     * Limits v to 0..1. For example, 1.3 becomes 1 and −0.2 becomes 0.
     */
    private fun clamp01(v: Float): Float = Math.max(0f, Math.min(1f, v))
}
