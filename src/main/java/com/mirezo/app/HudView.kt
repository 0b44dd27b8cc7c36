/*
 * Draws the game's heads-up overlay on every frame from a shared HudState, covering detection
 * brackets mapped from camera-frame pixels onto the view, kill effects, tracers and sparks, the
 * crosshair or sight, scores, meters and full-screen overlays. onDraw paints the layers back to
 * front. First come the world-anchored marks inside a canvas transformed by applyKick, then the
 * screen-fixed HUD, then the tinted overlays, and last the board, end and closing screens so they
 * cover everything. map() fills originX, originY and sc, which toView, pxPerDeg and every box
 * conversion read, so it must run for the current frame before positions are converted. One Paint
 * and one Path are shared by all helpers, and expired HudState entries are pruned while drawing.
 */
package com.mirezo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import kotlin.math.min
import kotlin.math.pow

/**
 * hudState is read on every draw, and its killFx, tracers, sparks, hitMarks and killfeed
 * collections are also shortened here, so whatever feeds them shares those lists with this view.
 */
class HudView(ctx: Context, private val hudState: HudState) : View(ctx) {

    /**
     * Screen density factor; every size written in dp units below is multiplied by it, so layout
     * keeps its physical size across screens.
     */
    val dp = ctx.resources.displayMetrics.density
    /**
     * Shared paint for all shapes. Style, colour, stroke, shader and path effect carry over from
     * one draw to the next, so each block sets what it needs, and blocks that install a shader or
     * dash clear it afterwards.
     */
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Text paint used both to draw and to measure. Callers that measure set textSize first,
     * because text() leaves whatever size it last used.
     */
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        setShadowLayer(3f, 0f, 1f, Color.argb(200, 0, 0, 0))
    }
    /**
     * Reused by brackets, drawScope and CrosshairPainter; each user resets it before adding
     * segments.
     */
    val path = Path()
    private val imgPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    /**
     * Dash of 7 dp drawn and 5 dp skipped, applied to the brackets of people who are not yet
     * confirmed players.
     */
    private val dash = DashPathEffect(floatArrayOf(7f * dp, 5f * dp), 0f)

    /**
     * Offset and scale that take frame pixels to view pixels, written only by map(); sc can be
     * read outside but only set here.
     */
    private var originX = 0f; private var originY = 0f; var sc = 1f; private set

    /**
     * Fits the weapon bitmap inside the box without distorting it and centres it. A 200×100 image
     * in an 80×60 box gives s = min(0.4, 0.6) = 0.4, so it is drawn 80×40 with 10 px free above
     * and below. Returns false, drawing nothing, when the id is empty or weaponImg finds no
     * bitmap.
     */
    private fun drawWeapon(c: Canvas, id: String, l: Float, t: Float, r: Float, b: Float, alpha: Int = 255): Boolean {
        val bmp = (if (id.isEmpty()) null else hudState.weaponImg(id)) ?: return false
        val s = minOf((r - l) / bmp.width, (b - t) / bmp.height)
        val w = bmp.width * s; val h = bmp.height * s
        val cx = (l + r - w) / 2f; val cy = (t + b - h) / 2f
        // imgPaint is shared, so the alpha is set on every call; otherwise a dimmed icon would
        // leave later icons dimmed.
        imgPaint.alpha = alpha
        c.drawBitmap(bmp, null, RectF(cx, cy, cx + w, cy + h), imgPaint)
        return true
    }

    /**
     * Scales the frame so it covers the whole view and crops the overflow evenly on both sides.
     * For a 1080×2400 view and a 640×480 frame, sc = max(1.6875, 5) = 5, the frame becomes
     * 3200×2400, originX = (1080 − 3200)/2 = −1060 and originY = 0.
     */
    fun map(fr: FrameResult) {
        sc = maxOf(width.toFloat() / fr.w, height.toFloat() / fr.h)
        originX = (width - fr.w * sc) / 2f
        originY = (height - fr.h * sc) / 2f
    }
    /**
     * Calls map itself, so the result is correct even when no earlier step has mapped this frame.
     */
    fun toView(fr: FrameResult, x: Float, y: Float): Pair<Float, Float> {
        map(fr); return Pair(originX + x * sc, originY + y * sc)
    }

    /** Píxeles de vista por grado de ángulo (para recoil/sway y dispersión). */
    fun pxPerDeg(): Float {
        // Without a frame it falls back to 18 dp per degree. Otherwise fr.fPx is scaled into view
        // pixels and multiplied by π/180, so fPx 500 and sc 2 give 1000 × 0.01745 ≈ 17.5 px per
        // degree.
        val fr = hudState.frame ?: return 18f * dp
        map(fr)
        return fr.fPx * sc * (Math.PI.toFloat() / 180f)
    }

    /**
     * Relies on canvas having been stored by onDraw, so it may only be called during a draw pass.
     * The string is passed through I18n.t before drawing, and each call overwrites size, colour
     * and alignment on txt.
     */
    private fun text(s: String, x: Float, y: Float, sizeDp: Float, color: Int, align: Paint.Align = Paint.Align.LEFT) {
        txt.textSize = sizeDp * dp
        txt.color = color
        txt.textAlign = align
        canvas!!.drawText(I18n.t(s), x, y, txt)
    }

    /**
     * Holds the canvas of the draw in progress so the text helper does not need it as an argument.
     */
    private var canvas: Canvas? = null

    companion object {
        val ALLY = Color.rgb(58, 160, 255)
        val ENEMY = Color.rgb(255, 59, 59)
        val ACCENT = Color.rgb(255, 138, 0)
        val GOLD = Color.rgb(255, 200, 40)
        val CIVIL = Color.argb(200, 200, 205, 212)
        /**
         * Only "A" gets the ally blue. "B", null and any other value all draw in enemy red.
         */
        fun teamColor(t: String?): Int = if (t == "A") ALLY else ENEMY
        /**
         * Unknown zone strings fall back to CUERPO, so a missing or new zone still produces a
         * label.
         */
        fun zoneName(z: String) = when (z) { "head" -> "CABEZA"; "torso" -> "TORSO"; "arm" -> "BRAZO"; "leg" -> "PIERNA"; else -> "CUERPO" }
    }

    /**
     * One pass over the whole HUD. The order of the blocks below is their stacking order, and the
     * method ends by asking for another frame, so the HUD redraws continuously.
     */
    override fun onDraw(c: Canvas) {
        canvas = c
        // A single timestamp for the whole frame. Every *Until, t and blindAt value compared to it
        // must come from the same uptime clock, or effects would expire at the wrong moment.
        val now = SystemClock.uptimeMillis()
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f; val cy = h / 2f
        val fr = hudState.frame

        // Lo anclado al mundo (marcos, bases, efectos, trazadores, chispas)
        // sigue al kick; el HUD fijo no.
        val pxDeg = pxPerDeg()
        // Paired with the restore after the sparks, so only world-anchored marks inherit the kick
        // transform.
        c.save()
        // Applies the kick offset, rotation and scale to everything drawn before the matching
        // restore.
        applyKick(c, cx, cy)

        // ── cápsulas de jugadores ──
        val scoped = hudState.scoped && hudState.weapon?.magnified == true
        if (fr != null && !scoped) {
            // Sets originX, originY and sc for this frame, which every box conversion in the loop
            // depends on.
            map(fr)
            for (person in fr.persons) {
                // Detections that are not confirmed get nothing drawn at all.
                if (!person.confirmed) continue
                // Faint dashed grey brackets with a small label, then continue, so these people
                // never reach the team colouring below.
                if (person.notPlayer) {
                    // no jugador: marco neutro tenue
                    val r = RectF(originX + person.box.left * sc, originY + person.box.top * sc,
                        originX + person.box.right * sc, originY + person.box.bottom * sc)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f * dp
                    p.color = Color.argb(115, 160, 160, 160); p.pathEffect = dash
                    brackets(c, r); p.pathEffect = null
                    text("NO JUGADOR", r.left + 4 * dp, r.top - 8 * dp,
                        11f, Color.argb(180, 190, 190, 190))
                    continue
                }
                // Seen but without an identity: a brighter dashed grey than the non-player case,
                // and likewise skipped from team logic.
                if (person.uncertain) {
                    // visto pero aún no identificado
                    val r = RectF(originX + person.box.left * sc, originY + person.box.top * sc,
                        originX + person.box.right * sc, originY + person.box.bottom * sc)
                    p.style = Paint.Style.STROKE; p.strokeWidth = 2f * dp
                    p.color = Color.argb(200, 170, 170, 170); p.pathEffect = dash
                    brackets(c, r); p.pathEffect = null
                    text("NO IDENTIFICADO", r.left + 4 * dp, r.top - 8 * dp,
                        12f, Color.argb(220, 190, 190, 190))
                    continue
                }
                // Only people with a pid that is also present in byId get a coloured card;
                // otherwise the person is silently skipped.
                val pid = person.pid ?: continue
                val info = hudState.byId[pid] ?: continue
                val r = RectF(originX + person.box.left * sc, originY + person.box.top * sc,
                    originX + person.box.right * sc, originY + person.box.bottom * sc)
                // You always count as an ally. Other players count as allies only in tdm and only
                // with the same team, so in ffa everyone else is an enemy.
                val ally = info.id == hudState.myId || (hudState.mode == "tdm" && info.team == hudState.myTeam)
                // Colour priority is pending first, then dead, then team; a pending player stays
                // grey whatever its alive flag says.
                val col = when {
                    info.state == "pending" -> Color.argb(170, 200, 200, 200)
                    !info.alive -> Color.argb(200, 140, 140, 140)
                    else -> teamColor(info.team)
                }
                // marco + etiqueta tipo cartel
                p.style = Paint.Style.STROKE; p.strokeWidth = 3f * dp; p.color = col
                brackets(c, r)
                // The suffix follows the same priority as the colour: not yet entered, downed,
                // then ally or enemy.
                val label = if (info.state == "pending") "${info.name} · SIN ENTRAR"
                    else if (!info.alive) "${info.name} · ABATIDO"
                    else info.name + " · " + (if (ally) "ALIADO" else "ENEMIGO")
                if (label.length > 0) {
                    txt.textSize = 13 * dp
                    // Width of the label plate is the measured label plus 14 dp padding; txt gets
                    // its size first so the measurement matches the drawn text.
                    val tw = txt.measureText(label) + 14 * dp
                    p.style = Paint.Style.FILL
                    // Dark plate made from a quarter of each channel of the frame colour; enemy
                    // red (255, 59, 59) gives (63, 14, 14) at alpha 170.
                    p.color = Color.argb(170, Color.red(col) / 4, Color.green(col) / 4, Color.blue(col) / 4)
                    c.drawRect(r.left, r.top - 24 * dp, r.left + tw, r.top - 4 * dp, p)
                    p.color = col
                    // A 3 dp stripe in the full colour on the left edge of the plate.
                    c.drawRect(r.left, r.top - 24 * dp, r.left + 3 * dp, r.top - 4 * dp, p)
                    text(label, r.left + 8 * dp, r.top - 9 * dp, 13f, Color.WHITE)
                    // barra de vida bajo la etiqueta (solo enemigos)
                    if (info.alive && !ally) {
                        p.color = Color.argb(150, 0, 0, 0)
                        c.drawRect(r.left, r.top - 4 * dp, r.left + tw, r.top - 1 * dp, p)
                        p.color = col
                        // The fill is proportional to hp out of 100 across the plate width; hp 40
                        // on a 120 px plate fills 48 px.
                        c.drawRect(r.left, r.top - 4 * dp, r.left + tw * info.hp / 100f, r.top - 1 * dp, p)
                    }
                }
            }
            // Markers place base labels at their centre, mapped through toView.
            for (l in fr.markers) {
                // Markers with ids of 39 or below get no label.
                if (l.id <= Rules.MAX_PLAYER_MARKER) continue
                val (lx, ly) = toView(fr, l.center.x, l.center.y)
                // 40 is base A in blue, 41 is base B in red, any higher id is a generic base in
                // accent orange.
                val col = if (l.id == Rules.BASE_A) ALLY else if (l.id == Rules.BASE_B) ENEMY else ACCENT
                // The label sits above the centre by 0.7 of the marker's side length, scaled to
                // view pixels.
                text(if (l.id == Rules.BASE_A) "BASE A" else if (l.id == Rules.BASE_B) "BASE B" else "BASE",
                    lx, ly - l.sidePx * sc * 0.7f, 16f, col, Paint.Align.CENTER)
            }
        }

        // ── efectos de muerte: su caja se acerca a la persona detectada ──
        if (hudState.killFx.isNotEmpty()) {
            if (fr != null) {
                map(fr)
                for (k in hudState.killFx) {
                    val kpid = k.pid ?: continue
                    // A kill effect follows only the detection whose pid matches; without a match
                    // this frame its box stays where it was.
                    val person = fr.persons.firstOrNull { it.pid == kpid } ?: continue
                    val live = RectF(originX + person.box.left * sc, originY + person.box.top * sc,
                        originX + person.box.right * sc, originY + person.box.bottom * sc)
                    // Moves each edge half the remaining distance toward the live box per frame. A
                    // left edge at 100 chasing 200 goes 150, 175, 187.5, so it eases in and
                    // settles within a few frames.
                    k.box.set(
                        k.box.left + (live.left - k.box.left) * 0.5f,
                        k.box.top + (live.top - k.box.top) * 0.5f,
                        k.box.right + (live.right - k.box.right) * 0.5f,
                        k.box.bottom + (live.bottom - k.box.bottom) * 0.5f)
                }
            }
            // cada efecto se dibuja y devuelve true cuando caduca
            hudState.killFx.removeAll(HudViewOnDrawKillFxFilter(c, this, now))
        }

        // ── trazadores de disparos (se borran al encuadrar) ──
        if (hudState.scoped) hudState.tracers.clear()
        // Each tracer is drawn and removed once its filter returns true.
        hudState.tracers.removeAll(HudViewOnDrawTracerFilter(c, this, now))

        // ── chispas (también se borran al encuadrar) ──
        if (hudState.scoped) hudState.sparks.clear()
        hudState.sparks.removeAll(HudViewOnDrawSparkFilter(c, this, now))
        // Ends the kick region; the muzzle flash and everything after it are drawn unshifted until
        // the reticle block.
        c.restore()

        // ── destello de boca si acaba de disparar ──
        if (now < hudState.muzzleFlashUntil && !hudState.scoped) {
            // Flash centre is horizontally centred at 98% of the view height, near the bottom
            // edge.
            val fx = w * 0.5f; val fy = h * 0.98f
            // With a flash hider the radius drops from 70 dp to 24 dp and the core alpha from 200
            // to 110.
            val r = if (hudState.weapon?.flashHider == true) 24 * dp else 70 * dp
            p.style = Paint.Style.FILL
            // The gradient fades from warm yellow to fully transparent at the radius, so the
            // circle has no hard edge.
            p.shader = RadialGradient(fx, fy, r,
                Color.argb(if (hudState.weapon?.flashHider == true) 110 else 200, 255, 210, 120),
                0, Shader.TileMode.CLAMP)
            c.drawCircle(fx, fy, r, p); p.shader = null
        }

        // ── mira + recoil/sway; dorada si su color se confunde con el del enemigo ──
        c.save(); applyKick(c, cx, cy)   // la mira acompaña al pulso de puntería
        // Recoil and sway in degrees become pixel offsets through pxDeg. Y is subtracted because
        // view y grows downward: recoilY 2° at 17.5 px/deg puts the reticle 35 px above centre.
        val ox = cx + (hudState.recoilX + hudState.swayX) * pxDeg
        val oy = cy - (hudState.recoilY + hudState.swayY) * pxDeg
        val wpn = hudState.weapon
        // Three cases. A magnified scope is drawn whatever the player state, a non-magnified sight
        // only while alive, and the plain crosshair only while alive and unscoped; otherwise no
        // reticle is drawn.
        if (hudState.scoped && wpn?.magnified == true) {
            drawScope(c, cx, cy, ox, oy)
        } else if (hudState.scoped && wpn != null && hudState.state == "alive") {
            drawSight(c, wpn.sight, ox, oy)
        } else if (wpn != null && hudState.state == "alive") {
            val aim = hudState.aim
            // Only an aimed person with a certain identity that resolves in byId counts as a
            // target.
            val info = aim?.person?.takeIf { !it.uncertain }?.pid?.let { hudState.byId[it] }
            // The target is an enemy when it is alive, not you, and either the mode is ffa or its
            // team differs from yours.
            val enemy = info != null && info.alive && info.id != hudState.myId &&
                (hudState.mode == "ffa" || info.team != hudState.myTeam)
            val base = if (enemy) teamColor(info!!.team) else Color.WHITE
            val col = if (enemy) {
                // If the chosen crosshair colour is close to the enemy's team colour, gold is used
                // so the lock still stands out.
                if (similar(hudState.settings.crossColor, base)) GOLD else base
            } else hudState.settings.crossColor
            // dispersión: ninguna en francotirador
            val spreadPx = if (wpn.isSniper) 0f else (wpn.spreadDeg.toFloat() * 0.5f) * pxDeg
            // Spread is half of spreadDeg turned into pixels; 4° at 17.5 px/deg gives 35 px, while
            // snipers always get 0.
            drawCrosshair(c, ox, oy, col, spreadPx)
            // punto láser en el centro de la mira
            if (wpn.laser) {
                // Soft red glow of 7 dp with a solid 2.2 dp dot on top, both at the reticle
                // position.
                p.style = Paint.Style.FILL
                p.shader = RadialGradient(ox, oy, 7 * dp,
                    Color.argb(150, 255, 30, 30), 0, Shader.TileMode.CLAMP)
                c.drawCircle(ox, oy, 7 * dp, p); p.shader = null
                p.color = Color.rgb(255, 40, 40)
                c.drawCircle(ox, oy, 2.2f * dp, p)
            }
            // zona y distancia del objetivo
            if (info != null) {
                // aim!! holds here because info can only be non-null when aim was non-null.
                text("${zoneName(aim!!.zone)}  ${"%.0f".format(aim.distM)} m",
                    ox + 18 * dp, oy + 30 * dp, 12f, if (enemy) col else Color.WHITE)
            }
        }
        c.restore()

        // ── marcas de impacto ──
        while (hudState.hitMarks.isNotEmpty() && now - hudState.hitMarks.first().t > 650) hudState.hitMarks.removeFirst()
        // Marks older than 650 ms were dropped just above, so each remaining mark fades linearly
        // over that time; at 325 ms alpha is 127.
        for (m in hudState.hitMarks) {
            val a = (255 * (1f - (now - m.t) / 650f)).toInt().coerceIn(0, 255)
            // Kind 2 is red and thick, kind 1 yellow on a head hit or white otherwise, kind 0
            // light grey, and any other kind a faint grey at a third of the alpha.
            p.color = when (m.kind) {
                2 -> Color.argb(a, 255, 40, 40)
                1 -> if (m.head) Color.argb(a, 255, 205, 0) else Color.argb(a, 255, 255, 255)
                0 -> Color.argb(a, 235, 235, 235)
                else -> Color.argb(a / 3, 150, 150, 150)
            }
            p.style = Paint.Style.STROKE
            p.strokeWidth = (if (m.kind == 2) 4f else 2.6f) * dp
            val hs = 9 * dp
            val arm = (if (m.kind == 2) 24 else 17) * dp
            // Four diagonal strokes from 9 dp out to 17 dp, or 24 dp for kind 2, forming an X
            // around the centre.
            for ((dx, dy) in listOf(1 to 1, -1 to 1, 1 to -1, -1 to -1)) {
                c.drawLine(cx + dx * hs, cy + dy * hs, cx + dx * arm, cy + dy * arm, p)
            }
            // The damage number shows for kinds 1 and 2 with positive damage and rises 24 dp over
            // the 650 ms life.
            if (m.kind >= 1 && m.dmg > 0 && m.kind != 3) {
                val rise = 24 * dp * ((now - m.t) / 650f)
                text("${m.dmg}", cx + 30 * dp, cy - 16 * dp - rise,
                    if (m.head) 20f else 16f, p.color)
            }
        }
        // ── "CEGADO": aviso corto al ser deslumbrado por otro ──
        if (now < hudState.flashHitUntil) {
            // k goes from 1 to 0 over the last 1200 ms. Alpha stays full until k falls below 0.4;
            // at 240 ms left k = 0.2, alpha 127, and the text has risen 11.2 dp.
            val k = ((hudState.flashHitUntil - now) / 1200f).coerceIn(0f, 1f)
            val a = (255 * min(1f, k * 2.5f)).toInt()
            val rise = (1f - k) * 14 * dp
            text("CEGADO", cx, cy - 46 * dp - rise, 19f,
                Color.argb(a, 255, 244, 170), Paint.Align.CENTER)
            if (hudState.flashHitName.isNotEmpty()) {
                text(hudState.flashHitName, cx, cy - 30 * dp - rise, 12f,
                    Color.argb(a, 255, 255, 255), Paint.Align.CENTER)
            }
        }

        // ── marcador + reloj ──
        val sec = hudState.timeLeftMs / 1000
        // 125 000 ms left gives sec 125 and the text "2:05".
        val clock = "%d:%02d".format(sec / 60, sec % 60)
        // In range mode no score panel is drawn.
        if (!hudState.range) {
            if (hudState.mode == "tdm") {
                // The centre panel spans ±0.9 bw, and each base box takes one bw outside it, so
                // team A runs from −1.9 bw to −0.9 bw.
                val bw = 54 * dp; val bh = 30 * dp; val topY = 10 * dp
                val myA = hudState.myTeam == "A"
                p.style = Paint.Style.FILL; p.color = Color.argb(200, 10, 14, 20)
                c.drawRect(cx - bw * 0.9f, topY, cx + bw * 0.9f, topY + bh, p)
                // bases de cada equipo: A azul, B roja
                p.color = ALLY
                c.drawRect(cx - bw * 0.9f - bw, topY, cx - bw * 0.9f, topY + bh, p)
                p.color = ENEMY
                c.drawRect(cx + bw * 0.9f, topY, cx + bw * 0.9f + bw, topY + bh, p)
                // tu equipo marcado con borde
                p.style = Paint.Style.STROKE; p.strokeWidth = 2f * dp; p.color = Color.WHITE
                // Your own team's box gets a white outline.
                if (myA) c.drawRect(cx - bw * 0.9f - bw, topY, cx - bw * 0.9f, topY + bh, p)
                else c.drawRect(cx + bw * 0.9f, topY, cx + bw * 0.9f + bw, topY + bh, p)
                p.style = Paint.Style.FILL
                // ±1.4 bw is the middle of each base box, so the scores sit centred in their
                // team's colour.
                text(hudState.teamA.toString(), cx - bw * 1.4f, topY + bh * 0.76f, 20f, Color.WHITE, Paint.Align.CENTER)
                text(hudState.teamB.toString(), cx + bw * 1.4f, topY + bh * 0.76f, 20f, Color.WHITE, Paint.Align.CENTER)
                text(clock, cx, topY + bh * 0.74f, 17f, Color.WHITE, Paint.Align.CENTER)
                // rótulos A/B junto a las bases
                text("A", cx - bw * 1.9f - 8 * dp, topY + bh * 0.72f, 12f, Color.argb(200, 255, 255, 255), Paint.Align.CENTER)
                text("B", cx + bw * 1.9f + 8 * dp, topY + bh * 0.72f, 12f, Color.argb(200, 255, 255, 255), Paint.Align.CENTER)
                // meta de puntuación del equipo
                text("META ${hudState.scoreLimit}", cx, topY + bh + 13 * dp, 10f, Color.argb(170, 255, 255, 255), Paint.Align.CENTER)
            } else {
                // Shows your kills and the top kill count; both read 0 when there are no matching
                // players.
                val me = hudState.players.firstOrNull { it.id == hudState.myId }
                val top = hudState.players.maxByOrNull { it.kills }
                p.style = Paint.Style.FILL; p.color = Color.argb(200, 10, 14, 20)
                c.drawRect(cx - 110 * dp, 10 * dp, cx + 110 * dp, 40 * dp, p)
                text("TÚ ${me?.kills ?: 0}   ·   $clock   ·   LÍDER ${top?.kills ?: 0}/${hudState.scoreLimit}",
                    cx, 31 * dp, 14f, Color.WHITE, Paint.Align.CENTER)
            }
        }

        // ── banner GUN GAME bajo el marcador: arma actual a la izquierda y la
        //    siguiente, atenuada, a la derecha; barra de progreso ──
        if (hudState.gungame && hudState.ggTotal > 0 && hudState.endTitle == null) {
            // The gun game banner is shown only with a known ladder length and no end screen.
            val total = hudState.ggTotal
            // The level is clamped into 1..total so the label and segments stay in range.
            val lvl = hudState.ggLevel.coerceIn(1, total)
            // The last weapon is reached either at the final level or when no next weapon is
            // known.
            val last = lvl >= total || hudState.ggNext == null
            val wName = hudState.ggWeapon.uppercase()
            val label = "ARMA $lvl/$total · $wName"
            val iconNow = hudState.ggWeaponId.isNotEmpty() && hudState.weaponImg(hudState.ggWeaponId) != null
            val iconNext = !last && hudState.ggNextId.isNotEmpty() && hudState.weaponImg(hudState.ggNextId) != null
            // Icon columns take width only when their bitmap exists; the next icon is never shown
            // on the last weapon.
            val pillPx = if (iconNow) 74 * dp else 0f
            val nextPx = if (iconNext) 52 * dp else 0f
            txt.textSize = 13 * dp
            // The text column is at least 200 dp wide, or the label plus 24 dp if that is wider.
            val textW = maxOf(200 * dp, txt.measureText(label) + 24 * dp)
            val pillW = textW + pillPx + nextPx
            val pillY = 44 * dp
            // An icon makes the pill 8 dp taller, and the (pillH − 38 dp)/2 terms below shift the
            // text 4 dp down to stay centred.
            val pillH = if (iconNow) 46 * dp else 38 * dp
            val pillL = cx - pillW / 2f
            p.style = Paint.Style.FILL; p.color = Color.argb(200, 10, 14, 20)
            c.drawRect(pillL, pillY, pillL + pillW, pillY + pillH, p)
            p.color = if (last) GOLD else ACCENT
            c.drawRect(pillL, pillY, pillL + 3 * dp, pillY + pillH, p)
            if (iconNow) drawWeapon(c, hudState.ggWeaponId, pillL + 8 * dp, pillY + 4 * dp,
                pillL + pillPx, pillY + pillH - 4 * dp)
            if (iconNext) {
                // The next weapon is drawn at alpha 150 so it reads as a preview.
                drawWeapon(c, hudState.ggNextId, pillL + pillW - nextPx, pillY + 6 * dp,
                    pillL + pillW - 6 * dp, pillY + pillH - 14 * dp, 150)
                text("SIGUIENTE", pillL + pillW - nextPx / 2f - 3 * dp, pillY + pillH - 4 * dp, 8f,
                    Color.argb(160, 255, 255, 255), Paint.Align.CENTER)
            }
            // Centre of the text column, which starts after the current-weapon icon.
            val midX = pillL + pillPx + textW / 2f
            text(label, midX, pillY + (pillH - 38 * dp) / 2f + 15 * dp, 13f,
                Color.WHITE, Paint.Align.CENTER)
            text(if (last) "¡ÚLTIMA ARMA!" else "Siguiente: ${hudState.ggNext}", midX,
                pillY + (pillH - 38 * dp) / 2f + 27 * dp, 10f,
                if (last) GOLD else Color.argb(190, 255, 255, 255), Paint.Align.CENTER)
            // segmentos de progreso
            val segGap = 2 * dp
            // Segments share the column minus 20 dp of margin and the 2 dp gaps; textW 200 dp with
            // 10 levels gives (200 − 20 − 18)/10 = 16.2 dp each.
            val pw = (textW - 20 * dp - segGap * (total - 1)) / total
            val segY = pillY + (pillH - 38 * dp) / 2f + 31 * dp
            for (i in 0 until total) {
                // Finished levels are white, the current one is accent or gold on the last weapon,
                // and later ones are faint.
                p.color = if (i < lvl - 1) Color.argb(220, 255, 255, 255)
                    else if (i == lvl - 1) (if (last) GOLD else ACCENT) else Color.argb(60, 255, 255, 255)
                val ix = pillL + pillPx + 10 * dp + i * (pw + segGap)
                c.drawRect(ix, segY, ix + pw, segY + 3 * dp, p)
            }
        }

        // ── estado de red + medidores (modo práctica lo indica) ──
        p.style = Paint.Style.FILL
        // Green when connected, red otherwise.
        p.color = if (hudState.connected) Color.rgb(61, 220, 132) else Color.rgb(255, 75, 75)
        c.drawCircle(16 * dp, 18 * dp, 4 * dp, p)
        if (hudState.practice) {
            text("MODO PRÁCTICA · sin conexión", 26 * dp, 22 * dp, 10f,
                Color.argb(190, 255, 255, 255))
        } else {
            // A negative ping means no measurement, so the status text is shown instead.
            val conn = if (hudState.pingMs >= 0) "${hudState.pingMs} ms" else hudState.status
            // fps and processing time come from the current frame and read 0 when there is none.
            val met = "$conn  ·  ${"%.0f".format(fr?.fps ?: 0f)} fps  ·  proc ${fr?.procMs ?: 0L} ms"
            text(met, 26 * dp, 22 * dp, 10f, Color.argb(190, 255, 255, 255))
            // diagnóstico GPS: precisión bajo la conexión
            val acc = hudState.gpsAcc
            // Negative accuracy or worse than 20 m is red, above 8 m amber, else green; 12 m shows
            // amber.
            val accCol = when {
                acc < 0f || acc > 20f -> Color.rgb(255, 75, 75)
                acc > 8f -> Color.rgb(255, 210, 60)
                else -> Color.rgb(61, 220, 132)
            }
            p.style = Paint.Style.FILL; p.color = accCol
            c.drawCircle(16 * dp, 33 * dp, 4 * dp, p)
            // A negative accuracy is treated as no fix at all.
            val accTxt = if (acc < 0f) "GPS sin señal"
                else "GPS ±${Math.round(acc)} m"
            text(accTxt, 26 * dp, 37 * dp, 10f, accCol)
            // A location warning takes priority over the compass prompt, and the compass prompt
            // appears only when compassBad is set.
            val lw = hudState.locWarn ?: if (hudState.compassBad)
                "BRÚJULA SIN CALIBRAR: mueve el móvil dibujando un 8" else null
            // Warnings are suppressed under the end or closing screens.
            if (lw != null && hudState.endTitle == null && hudState.closingMsg == null) {
                text(lw, cx, h - 84 * dp, 12f,
                    if (hudState.locWarn != null) Color.rgb(255, 90, 90) else Color.rgb(255, 210, 60),
                    Paint.Align.CENTER)
            }
        }

        // ── kill feed ──
        while (hudState.killfeed.isNotEmpty() && now - hudState.killfeed.first().third > 5000) hudState.killfeed.removeFirst()
        // Entries older than 5000 ms by their third field were dropped above. Rows are
        // right-aligned, start at 64 dp and step 22 dp down.
        run {
            var ky = 64f * dp
            txt.textSize = 12f * dp
            for ((msg, col, _) in hudState.killfeed) {
                val tw = txt.measureText(msg)
                p.style = Paint.Style.FILL; p.color = Color.argb(150, 0, 0, 0)
                // The background is sized from the measured message plus a 3 dp colour stripe on
                // the right.
                c.drawRect(w - tw - 28 * dp, ky - 15 * dp, w - 12 * dp, ky + 5 * dp, p)
                p.color = col
                c.drawRect(w - 15 * dp, ky - 15 * dp, w - 12 * dp, ky + 5 * dp, p)
                text(msg, w - 20 * dp, ky, 12f, Color.WHITE, Paint.Align.RIGHT)
                ky += 22 * dp
            }
        }

        // ── voz: quién habla + transmisión propia ──
        if (hudState.endTitle == null) drawVoice(c, h, now)

        // ── barras de HUD ──
        val bx = 22 * dp; val by = h - 28 * dp; val bw = 190 * dp; val bh = 10 * dp
        // Health bar and number turn red below 30.
        bar(c, bx, by, bw, bh, hudState.hp / 100f, if (hudState.hp < 30) ENEMY else Color.WHITE)
        // Armor is drawn only when maxArmor is positive, which also keeps the ratio from dividing
        // by zero.
        if (hudState.maxArmor > 0) bar(c, bx, by - 15 * dp, bw, 6 * dp,
            hudState.armor.toFloat() / hudState.maxArmor, ALLY)
        text("${hudState.hp}", bx, by - 22 * dp, 26f, if (hudState.hp < 30) ENEMY else Color.WHITE)
        if (hudState.maxArmor > 0) text("◆ ${hudState.armor}", bx + 50 * dp, by - 22 * dp, 14f, ALLY)

        // The ammo block appears only while a weapon is set.
        wpn?.let { weapon ->
            val rx = w - 170 * dp
            val reloading = now < hudState.reloadingUntil
            // A whole-magazine reload replaces the count with RECARGANDO; weapons flagged perShell
            // keep the count visible while reloading.
            val unified = reloading && !weapon.perShell
            text(if (unified) "RECARGANDO" else "${hudState.mag}", rx, h - 34 * dp,
                if (unified) 18f else 34f, if (hudState.mag == 0) ENEMY else Color.WHITE, Paint.Align.RIGHT)
            text(if (unified) "" else "/ ${hudState.reserve}", rx + 4 * dp, h - 34 * dp, 15f, Color.argb(190,255,255,255))
            text("${weapon.name.uppercase()}${if (weapon.suppressed) " · SIL." else ""}",
                rx, h - 16 * dp, 11f, Color.argb(190,255,255,255), Paint.Align.RIGHT)
            if (reloading) {
                // Elapsed fraction of the reload, using reloadTotal when positive or else reloadS
                // in ms. With 2000 ms total and 500 ms left it is 0.75.
                val rp = (1f - (hudState.reloadingUntil - now) /
                    (if (hudState.reloadTotal > 0) hudState.reloadTotal.toFloat()
                     else weapon.reloadS.toFloat() * 1000f)).coerceAtLeast(0f)
                bar(c, rx - 110 * dp, h - 30 * dp, 110 * dp, 4 * dp, rp, ACCENT)
            }
            // aviso de munición del servidor (comprar reserva, etc.)
            hudState.ammoNote?.let { note ->
                if (now < hudState.ammoNoteUntil) {
                    // k counts down over the last 1200 ms. Alpha is full until the final 400 ms,
                    // where k × 3 drops below 1, and the note rises up to 10 dp.
                    val k = ((hudState.ammoNoteUntil - now) / 1200f).coerceIn(0f, 1f)
                    val a = (255 * min(1f, k * 3f)).toInt()
                    val rise = (1f - k) * 10 * dp
                    text(note, rx, h - 74 * dp - rise, 15f,
                        Color.argb(a, 61, 220, 132), Paint.Align.RIGHT)
                }
            }
        }

        // ── efectos de daño / estado ──
        if (now < hudState.damageFlashUntil) {
            // The red edge tint scales with the remaining share of 450 ms, and the inner 55% of
            // the radius stays clear.
            val a = ((hudState.damageFlashUntil - now) / 450f)
            p.style = Paint.Style.FILL
            p.shader = RadialGradient(cx, cy, maxOf(w,h) * 0.75f,
                intArrayOf(0, 0, Color.argb((170 * a).toInt(), 200, 0, 0)), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, p); p.shader = null
        }
        // adrenalina: pulso dorado en los bordes mientras dura
        if (now < hudState.adrenalineUntil) {
            // Intensity shrinks with the time left out of 1900 ms, while the sine has a period of
            // 2π × 95 ≈ 597 ms, pulsing alpha between 70 and 70 + 90k.
            val k = (hudState.adrenalineUntil - now) / 1900f
            val pulse = ((Math.sin(now / 95.0) + 1f) / 2f).toFloat()
            p.style = Paint.Style.FILL
            p.shader = RadialGradient(cx, cy, maxOf(w, h) * 0.72f,
                intArrayOf(0, 0, Color.argb((70 + 90 * pulse * k).toInt(), 255, 190, 60)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, p); p.shader = null
        }
        // impacto en la placa balística: destello azulado
        if (now < hudState.plateFlashUntil) {
            // Blue edge flash fading over 350 ms, with the same clear centre as the damage flash.
            val k = ((hudState.plateFlashUntil - now) / 350f)
            p.style = Paint.Style.FILL
            p.shader = RadialGradient(cx, cy, maxOf(w, h) * 0.75f,
                intArrayOf(0, 0, Color.argb((150 * k).toInt(), 70, 150, 255)), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, p); p.shader = null
        }
        // Only alive players with 1 to 29 hp and no end screen get the low-health vignette.
        if (hudState.state == "alive" && hudState.hp in 1..29 && hudState.endTitle == null) {
            // vida baja: viñeta roja con latido, más gruesa y rápida bajo 15
            val crit = hudState.hp < 15
            val period = if (crit) 650L else 900L
            // Sawtooth from 1 down to 0 each period, squared for a sharp beat. At hp 10, 325 ms
            // into the 650 ms period, pulse is 0.5 and alpha 70 + 41 = 111.
            val pulse = 1f - (now % period).toFloat() / period
            val a = (70 + 165 * pulse * pulse).toInt().coerceAtMost(235)
            val thick = (if (crit) 52 else 38) * dp
            val col = Color.argb(a, 215, 0, 0)
            p.style = Paint.Style.FILL
            // Four linear gradients, each fading inward from one edge over thick pixels, frame the
            // screen.
            p.shader = LinearGradient(0f, 0f, 0f, thick, col, 0, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, thick, p)
            p.shader = LinearGradient(0f, h, 0f, h - thick, col, 0, Shader.TileMode.CLAMP)
            c.drawRect(0f, h - thick, w, h, p)
            p.shader = LinearGradient(0f, 0f, thick, 0f, col, 0, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, thick, h, p)
            p.shader = LinearGradient(w, 0f, w - thick, 0f, col, 0, Shader.TileMode.CLAMP)
            c.drawRect(w - thick, 0f, w, h, p)
            p.shader = null
            text("VIDA BAJA · PONTE A CUBIERTO", cx, h - 64 * dp, 13f,
                Color.argb(a, 255, 90, 90), Paint.Align.CENTER)
        }

        // ── pantallas de ABATIDO y de entrada en combate ──
        if (hudState.endTitle == null && hudState.ident == "phones" &&
            (hudState.state == "pending" || hudState.state == "down")) {
            // The phones identity flow shows GPS search or a downed card without base scanning.
            val down = hudState.state == "down"
            p.style = Paint.Style.FILL
            p.shader = RadialGradient(cx, cy, maxOf(w, h) * 0.7f,
                intArrayOf(Color.argb(if (down) 60 else 30, if (down) 120 else 0, 0, 0),
                    Color.argb(if (down) 200 else 150, if (down) 150 else 0, 0, if (down) 0 else 20)),
                null, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, p); p.shader = null
            if (down) {
                // si se sabe quién te mató, se muestra su tarjeta
                val killer = hudState.killedBy
                // With a killer card the title moves 36 dp up and the lines below move 0.6 of that
                // down to make room.
                val shift = if (killer != null) 36 * dp else 0f
                text("ABATIDO", cx, cy - 30 * dp - shift, 44f, ENEMY, Paint.Align.CENTER)
                if (killer != null) drawKiller(c, cx, cy - 22 * dp, killer)
                // Seconds are rounded up, so 1500 ms shows 2 s and the counter never reads 0 while
                // time remains.
                val rs = if (hudState.respawnInMs > 0)
                    "Ponte a cubierto · reapareces aquí en ${(hudState.respawnInMs + 999) / 1000} s"
                else "Volviendo al combate…"
                text(rs, cx, cy + 14 * dp + shift * 0.6f, 18f, Color.WHITE, Paint.Align.CENTER)
                if (hudState.hasClasses) text("Pulsa CLASE para cambiar de equipamiento", cx, cy + 44 * dp + shift * 0.6f, 14f, ACCENT, Paint.Align.CENTER)
            } else {
                text("BUSCANDO GPS", cx, cy - 30 * dp, 38f, Color.WHITE, Paint.Align.CENTER)
                text("Sal al exterior con la ubicación activada · entrarás en combate solo", cx, cy + 14 * dp, 16f, ACCENT, Paint.Align.CENTER)
            }
        } else if (hudState.endTitle == null && (hudState.state == "pending" || hudState.state == "down")) {
            // Any other identity mode asks the player to scan a base marker to enter or return.
            val down = hudState.state == "down"
            p.style = Paint.Style.FILL
            p.shader = RadialGradient(cx, cy, maxOf(w, h) * 0.7f,
                intArrayOf(Color.argb(if (down) 60 else 30, if (down) 120 else 0, 0, 0),
                    Color.argb(if (down) 200 else 150, if (down) 150 else 0, 0, if (down) 0 else 20)),
                null, Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, w, h, p); p.shader = null
            // 40 and 41 match the marker ids labelled as bases A and B above; other values read as
            // any base.
            val base = when (hudState.base) { Rules.BASE_A -> "BASE A"; Rules.BASE_B -> "BASE B"; else -> "UNA BASE" }
            // color de la base: A azul, B roja, otra ámbar
            val baseCol = when (hudState.base) { Rules.BASE_A -> ALLY; Rules.BASE_B -> ENEMY; else -> ACCENT }
            // The guide frame is 2 bsz wide and 1.6 bsz tall, where bsz is 34% of the shorter view
            // side.
            val bsz = (minOf(w, h) * 0.34f)
            // encuadre con barrido para encontrar el marcador de tu base
            p.style = Paint.Style.STROKE; p.strokeWidth = 4f * dp; p.color = baseCol
            brackets(c, RectF(cx - bsz, cy - bsz * 0.8f, cx + bsz, cy + bsz * 0.8f))
            // The sweep line moves 1 px every 6 ms and wraps at the frame height; bsz 300 wraps at
            // 480 px, about every 2.9 s.
            val sweep = (now / 6 % (bsz * 1.6f).toLong()).toFloat()
            p.strokeWidth = 2f * dp; p.color = Color.argb(140, Color.red(baseCol), Color.green(baseCol), Color.blue(baseCol))
            c.drawLine(cx - bsz, cy - bsz * 0.8f + sweep, cx + bsz, cy - bsz * 0.8f + sweep, p)
            if (down) {
                text("ABATIDO", cx, cy - bsz * 0.8f - 26 * dp, 40f, ENEMY, Paint.Align.CENTER)
                hudState.killedBy?.let { drawKiller(c, cx, cy - bsz * 0.8f + 30 * dp, it) }
                val rs = if (hudState.respawnInMs > 0) "Ponte a cubierto · ${(hudState.respawnInMs + 999) / 1000} s"
                         else "VUELVE A TU $base Y ESCANÉALA"
                text(rs, cx, cy + bsz * 0.8f + 30 * dp, 17f, Color.WHITE, Paint.Align.CENTER)
                if (hudState.hasClasses) text("Pulsa CLASE para cambiar de equipamiento", cx, cy + bsz * 0.8f + 52 * dp, 14f, ACCENT, Paint.Align.CENTER)
            } else {
                text("ENTRA EN COMBATE", cx, cy - bsz * 0.8f - 26 * dp, 34f, Color.WHITE, Paint.Align.CENTER)
                text("Apunta al marcador de tu $base (nº ${hudState.base})", cx, cy + bsz * 0.8f + 30 * dp, 17f, baseCol, Paint.Align.CENTER)
            }
        }

        // ── cuenta atrás de partida ──
        if (hudState.warmup && hudState.state == "alive" && hudState.endTitle == null) {
            // A positive countdown shows the number; otherwise the warmup waits for players to
            // check in.
            if (hudState.countdownMs > 0) {
                // Rounded up seconds, so 100 ms still shows 1.
                val sec = (hudState.countdownMs + 999) / 1000
                text("$sec", cx, cy - 40 * dp, 96f, ACCENT, Paint.Align.CENTER)
                text("LA PARTIDA VA A EMPEZAR", cx, cy + 10 * dp, 18f, Color.WHITE, Paint.Align.CENTER)
            } else {
                p.style = Paint.Style.FILL; p.color = Color.argb(170, 0, 0, 0)
                c.drawRect(cx - 190 * dp, cy - 70 * dp, cx + 190 * dp, cy - 18 * dp, p)
                text("ESPERANDO A QUE TODOS ENTREN", cx, cy - 48 * dp, 18f, Color.WHITE, Paint.Align.CENTER)
                text("${hudState.warmChecked} / ${hudState.warmTotal} en combate · el reloj aún no corre", cx, cy - 26 * dp, 13f, ACCENT, Paint.Align.CENTER)
            }
        }

        // ── aviso de registro en la parte superior ──
        hudState.regHint?.let { hint ->
            if (hudState.endTitle == null) {
                // The hint box is as wide as the text plus 28 dp but never more than 80% of the
                // view.
                txt.textSize = 14 * dp
                val need = txt.measureText(hint) + 28 * dp
                val bw = minOf(0.80f * w, need)
                val hy = h * 0.13f
                p.style = Paint.Style.FILL; p.color = Color.argb(158, 0, 0, 0)
                c.drawRect(cx - bw / 2f, hy - 16 * dp, cx + bw / 2f, hy + 10 * dp, p)
                p.color = ACCENT
                c.drawRect(cx - bw / 2f, hy - 16 * dp, cx - bw / 2f + 3 * dp,
                    hy + 10 * dp, p)
                text(hint, cx, hy + 2 * dp, 14f, Color.WHITE, Paint.Align.CENTER)
            }
        }

        // ── avisos de zona segura y mensajes grandes de evento ──
        run {
            // A safety message always wins; the big event message shows only until bigMsgUntil.
            val text = hudState.safetyMsg ?: if (hudState.bigMsg != null && now < hudState.bigMsgUntil) {
                hudState.bigMsg
            } else null
            if (text != null && hudState.endTitle == null) {
                // Newlines give separate rows, and the strip height is 16 + 24 dp per line.
                val lines = text.split("\n")
                val top = h * 0.24f
                // tira difuminada para legibilidad
                p.style = Paint.Style.FILL
                // Horizontal fade to transparent at both sides, solid between 25% and 75% of the
                // width.
                p.shader = LinearGradient(0f, 0f, w, 0f,
                    intArrayOf(0, Color.argb(200, 0, 0, 0), Color.argb(200, 0, 0, 0), 0),
                    floatArrayOf(0f, 0.25f, 0.75f, 1f), Shader.TileMode.CLAMP)
                c.drawRect(0f, top, w, top + (16 + 24 * lines.size) * dp, p)
                p.shader = null
                lines.forEachIndexed { i, ln ->
                    text(ln, cx, top + (28 + i * 24) * dp, 18f,
                        if (hudState.safetyMsg != null) ACCENT else hudState.bigMsgColor,
                        Paint.Align.CENTER)
                }
            }
        }

        // ── cegado por destello: blanco que aguanta y luego se desvanece ──
        if (now < hudState.blindUntil && hudState.endTitle == null) {
            // Length of the blind is at least 1 ms so the progress division cannot divide by zero.
            val life = (hudState.blindUntil - hudState.blindAt).coerceAtLeast(1)
            val prog = ((now - hudState.blindAt).toFloat() / life).coerceIn(0f, 1f)
            // el blanco se sostiene un 30% y luego se desvanece con curva
            val k = if (prog < 0.30f) 1f else {
                // After the first 30%, the rest fades along (1 − t)^1.6. At progress 0.65, t = 0.5
                // and k ≈ 0.33, about alpha 84.
                val t = ((prog - 0.30f) / 0.70f).coerceIn(0f, 1f)
                (1f - t).toDouble().pow(1.6).toFloat()
            }
            p.style = Paint.Style.FILL
            p.shader = null
            p.color = Color.argb((255 * k).toInt(), 255, 255, 248)
            // Covers everything drawn so far except the board, end and closing screens, which come
            // after.
            c.drawRect(0f, 0f, w, h, p)
        }

        // ── tabla de jugadores ──
        if (hudState.showBoard) drawBoard(c)

        // ── pantallas finales ──
        if (hudState.endTitle != null) drawEnd(c)
        // The closing notice is drawn last and sits above even the end screen.
        hudState.closingMsg?.let { drawClosing(c, it) }

        // Schedules the next frame, keeping the animations and expirations above running.
        postInvalidateOnAnimation()
    }

    /** Icono de radio de altura hh con la esquina superior izquierda en (x, y). */
    private fun radioIcon(c: Canvas, x: Float, y: Float, hh: Float, col: Int) {
        // Body begins 28% down the height with an antenna rising from its right side. Cap and
        // style are put back to BUTT and FILL afterwards because the paint is shared.
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.6f * dp
        p.color = col
        p.strokeCap = Paint.Cap.ROUND
        val w = hh * 0.55f
        c.drawRoundRect(RectF(x, y + hh * 0.28f, x + w, y + hh), 2f * dp, 2f * dp, p)
        c.drawLine(x + w * 0.75f, y + hh * 0.28f, x + w * 0.75f, y, p)
        c.drawLine(x + w * 0.25f, y + w, x + w * 0.75f, y + w, p)
        c.drawLine(x + w * 0.25f, y + hh * 0.75f, x + w * 0.75f, y + hh * 0.75f, p)
        p.strokeCap = Paint.Cap.BUTT
        p.style = Paint.Style.FILL
    }

    /**
     * Up to five talkers are stacked 22 dp apart from just above mid-height, followed by a
     * transmitting card when active.
     */
    private fun drawVoice(c: Canvas, h: Float, now: Long) {
        // nombres de los que hablan: cajitas a la izquierda, a media altura
        var y = h / 2f - 34f * dp
        val x0 = 120f * dp
        for (name in hudState.voiceTalkers.take(5)) {
            txt.textSize = 12f * dp
            val tw = txt.measureText(name) + 34f * dp
            p.style = Paint.Style.FILL; p.color = Color.argb(150, 0, 0, 0)
            c.drawRoundRect(RectF(x0, y - 14f * dp, x0 + tw, y + 5f * dp), 4f * dp, 4f * dp, p)
            radioIcon(c, x0 + 6f * dp, y - 12f * dp, 15f * dp, Color.rgb(120, 230, 110))
            // punto que pulsa
            val pulse = (128 + 127 * Math.sin(now / 90.0)).toInt().coerceIn(0, 255)
            p.style = Paint.Style.FILL; p.color = Color.argb(pulse, 120, 230, 110)
            c.drawCircle(x0 + 20f * dp, y - 9f * dp, 2.2f * dp, p)
            text(name, x0 + 27f * dp, y, 12f, Color.WHITE, Paint.Align.LEFT)
            y += 22f * dp
        }
        // aviso mientras transmites
        if (hudState.transmitting) {
            val ty = h / 2f + 80 * dp
            txt.textSize = 13f * dp
            val tw = txt.measureText("TRANSMITIENDO")
            // tarjeta roja
            p.style = Paint.Style.FILL; p.color = Color.argb(185, 60, 8, 8)
            c.drawRoundRect(RectF(x0 - 6f * dp, ty - 16f * dp,
                x0 + tw + 52f * dp, ty + 6f * dp), 4f * dp, 4f * dp, p)
            // punto rojo parpadeante
            val blinkOn = (now / 400) % 2 == 0L
            // Blinks between bright and dark red every 400 ms.
            p.color = if (blinkOn) Color.rgb(255, 59, 59) else Color.rgb(120, 20, 20)
            c.drawCircle(x0 + 6f * dp, ty - 5f * dp, 4.5f * dp, p)
            text("TRANSMITIENDO", x0 + 16f * dp, ty, 13f, Color.WHITE, Paint.Align.LEFT)
            // contador de la transmisión actual
            val secs = ((now - hudState.txSince) / 1000).coerceIn(0, 59)
            // The seconds are held within 0..59, so the counter never shows more than 0:59.
            text("0:%02d".format(secs), x0 + tw + 22f * dp, ty, 11f,
                Color.argb(200, 255, 255, 255), Paint.Align.LEFT)
        }
    }

    /** Tarjeta del asesino: nombre en mayúsculas, clase, arma e imagen del arma. */
    private fun drawKiller(c: Canvas, cx: Float, y: Float, name: String) {
        // Card centred on cx whose height depends on whether a subtitle and a weapon image exist.
        val title = "POR ${name.uppercase()}"
        // Class and weapon are joined only when non-empty, so a missing one leaves no stray
        // separator.
        val sub = listOf(hudState.killedByClass, hudState.killedByWeapon.uppercase())
            .filter { it.isNotEmpty() }.joinToString("  ·  ")
        val img = hudState.killedByWeaponId.isNotEmpty() && hudState.weaponImg(hudState.killedByWeaponId) != null
        val iconW = if (img) 46 * dp else 0f
        txt.textSize = 22f * dp
        val nameW = txt.measureText(title)
        txt.textSize = 14f * dp
        val subW = txt.measureText(sub)
        // As wide as the longer line plus 36 dp, and at least 190 dp when the weapon image is
        // shown.
        val boxW = maxOf(maxOf(nameW, subW) + 36 * dp, if (img) 190 * dp else 0f)
        val top = y - 22f * dp
        // The bottom leaves 26 dp for a subtitle or 8 dp without, plus 46 dp for the icon.
        val bot = y + (if (sub.isEmpty()) 8 else 26) * dp + iconW
        // placa centrada en cx
        p.style = Paint.Style.FILL; p.shader = null
        p.color = Color.argb(170, 0, 0, 0)
        c.drawRect(cx - boxW / 2f, top, cx + boxW / 2f, bot, p)
        p.color = ENEMY  // acento rojo de amenaza
        c.drawRect(cx - boxW / 2f, top, cx - boxW / 2f + 4 * dp, bot, p)
        text(title, cx, y, 22f, Color.WHITE, Paint.Align.CENTER)
        if (sub.isNotEmpty()) text(sub, cx, y + 19f * dp, 14f, ACCENT, Paint.Align.CENTER)
        if (img) drawWeapon(c, hudState.killedByWeaponId, cx - 80f * dp,
            bot - iconW + 2 * dp, cx + 80f * dp, bot - 4 * dp)
    }

    /** ¿Dos colores son casi iguales? */
    private fun similar(a: Int, b: Int): Boolean {
        // Sum of absolute channel differences, ignoring alpha, must stay under 120. Enemy red
        // against (255, 80, 80) gives 42, which counts as similar; white against gold gives 270,
        // which does not.
        val d = Math.abs(Color.red(a) - Color.red(b)) +
            Math.abs(Color.green(a) - Color.green(b)) +
            Math.abs(Color.blue(a) - Color.blue(b))
        return d < 120
    }

    private fun drawCrosshair(c: Canvas, ox: Float, oy: Float, col: Int, spreadPx: Float) {
        // Passes the shared paint and path, so it may leave them in any state for later users.
        CrosshairPainter.draw(c, p, path, dp, hudState.settings, ox, oy, col, spreadPx)
    }

    /** Aplica el desplazamiento, giro y escala del kick alrededor de (cx, cy). */
    private fun applyKick(c: Canvas, cx: Float, cy: Float) {
        // With no kick the canvas is left untouched.
        if (hudState.kickTx == 0f && hudState.kickTy == 0f &&
            hudState.kickRot == 0f && hudState.kickScale == 1f) return
        // Translate first, then rotate and scale about the view centre, so the centre moves by
        // exactly the kick offset.
        c.translate(hudState.kickTx, hudState.kickTy)
        c.rotate(hudState.kickRot, cx, cy)
        c.scale(hudState.kickScale, hudState.kickScale, cx, cy)
    }

    /**
     * Built on first use, so the sight renderer and its assets are only created once a sight is
     * drawn.
     */
    private val sights by lazy { SightRenderer(dp, context.assets) }

    private fun drawSight(c: Canvas, sightId: String, ox: Float, oy: Float) {
        val aim = hudState.aim
        val info = aim?.person?.takeIf { !it.uncertain }?.pid?.let { hudState.byId[it] }
        val enemy = info != null && info.alive && info.id != hudState.myId &&
            (hudState.mode == "ffa" || info.team != hudState.myTeam)
        val tint = if (enemy) Color.rgb(255, 36, 36) else Color.rgb(255, 46, 28)
        // k ramps from 0 to 1 during the 170 ms after scopedAt, driving the vignette and the sight
        // animation.
        val k = ((SystemClock.uptimeMillis() - hudState.scopedAt) / 170f).coerceIn(0f, 1f)
        // oscurecimiento de bordes que entra al encarar
        p.style = Paint.Style.FILL
        p.shader = RadialGradient(ox, oy, maxOf(width, height) * 0.75f,
            intArrayOf(0, 0, Color.argb((150 * k).toInt(), 0, 0, 0)),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        // The rectangle reaches half a view beyond every edge so the vignette still covers the
        // screen when the kick shifts or rotates the canvas.
        c.drawRect(-width * 0.5f, -height * 0.5f, width * 1.5f, height * 1.5f, p)
        p.shader = null
        sights.draw(c, sightId, ox, oy, width.toFloat(), height.toFloat(), k, tint)
        // Target info appears only after the sight has fully come up.
        if (k >= 1f && aim != null && info != null) {
            text("${zoneName(aim.zone)} · ${"%.0f".format(aim.distM)} m",
                ox + 30 * dp, oy - 34 * dp, 12f,
                if (enemy) ENEMY else Color.WHITE)
        }
        // Two significant digits, so zoom 1.5 prints as 1.5 and zoom 4 as 4.0.
        text("${"%.2g".format(hudState.weapon?.zoom ?: 1f)}×",
            width - 70 * dp, 70 * dp, 12f, Color.argb(170, 255, 255, 255),
            Paint.Align.LEFT)
    }

    private fun drawScope(c: Canvas, cx: Float, cy: Float, ox: Float, oy: Float) {
        // The scope circle's radius is 46% of the shorter view side.
        val r = minOf(width, height) * 0.46f
        // fondo negro fuera de la mira
        path.reset(); path.fillType = Path.FillType.EVEN_ODD
        // Even-odd filling of an oversized rectangle plus the circle leaves the circle clear and
        // blacks out everything around it, even under the kick.
        path.addRect(-width.toFloat(), -height.toFloat(), width * 2f, height * 2f, Path.Direction.CW)
        path.addCircle(cx, cy, r, Path.Direction.CW)
        p.style = Paint.Style.FILL; p.color = Color.BLACK
        c.drawPath(path, p)
        // viñeta curva sobre la mira
        p.shader = RadialGradient(cx, cy, r,
            intArrayOf(0, 0, Color.argb(230, 0, 0, 0)), floatArrayOf(0f, 0.82f, 1f), Shader.TileMode.CLAMP)
        // Clear up to 82% of the radius, then darkening to the rim for a curved lens look.
        c.drawCircle(cx, cy, r, p); p.shader = null
        // retícula: cruz fina, tramos gruesos hacia el borde y marcas cada
        // décima del radio
        p.style = Paint.Style.STROKE; p.color = Color.BLACK; p.strokeWidth = 1.4f * dp
        // Thin crosshair lines leave a 10 dp gap around the centre dot.
        c.drawLine(ox - r, oy, ox - 10 * dp, oy, p)
        c.drawLine(ox + 10 * dp, oy, ox + r, oy, p)
        c.drawLine(ox, oy - r, ox, oy - 10 * dp, p)
        c.drawLine(ox, oy + 10 * dp, ox, oy + r, p)
        // tramos gruesos a izquierda, derecha y abajo
        p.strokeWidth = 5 * dp
        c.drawLine(ox - r, oy, ox - r * 0.55f, oy, p)
        c.drawLine(ox + r * 0.55f, oy, ox + r, oy, p)
        c.drawLine(ox, oy + r * 0.55f, ox, oy + r, p)
        p.strokeWidth = 1.4f * dp
        // Ticks at 10% to 40% of the radius below, right and left of centre, none above.
        for (i in 1..4) {
            val k = r * (0.10f * i)
            val h = 4 * dp
            c.drawLine(ox - h, oy + k, ox + h, oy + k, p)
            c.drawLine(ox + k, oy - h, ox + k, oy + h, p)
            c.drawLine(ox - k, oy - h, ox - k, oy + h, p)
        }
        // punto central + distancia
        val aim = hudState.aim
        val info = aim?.person?.takeIf { !it.uncertain }?.pid?.let { hudState.byId[it] }
        val enemy = info != null && info.alive && info.id != hudState.myId &&
            (hudState.mode == "ffa" || info.team != hudState.myTeam)
        p.style = Paint.Style.FILL
        // The dot takes the enemy team colour only when aiming at an enemy, else orange.
        p.color = if (enemy) teamColor(info!!.team) else Color.rgb(255, 60, 0)
        c.drawCircle(ox, oy, 2.2f * dp, p)
        if (aim != null && info != null) {
            text("${zoneName(aim.zone)} · ${"%.0f".format(aim.distM)} m",
                cx, cy + r - 18 * dp, 13f, if (enemy) ENEMY else Color.WHITE, Paint.Align.CENTER)
        }
        // etiqueta de aumentos: el zoom del visor si se conoce, si no el del arma
        val mag = if (hudState.scopeZoom > 0f) hudState.scopeZoom
                  else (hudState.weapon?.zoom ?: 1f)
        // The scope's own zoom is used when positive, else the weapon zoom, else 1.
        text("${"%.1f".format(mag)}×",
            cx + r * 0.72f, cy - r * 0.6f, 14f, Color.argb(200, 255, 255, 255), Paint.Align.CENTER)
    }

    /**
     * The panel spans 16% to 84% of the width; the four stat columns sit at fixed offsets from the
     * right edge.
     */
    private fun drawBoard(c: Canvas) {
        val l = width * 0.16f; val t = height * 0.12f
        val r = width * 0.84f; val b = height * 0.88f
        p.style = Paint.Style.FILL; p.color = Color.argb(225, 8, 11, 16)
        c.drawRect(l, t, r, b, p)
        p.color = ACCENT
        c.drawRect(l, t, r, t + 3 * dp, p)
        val x = l + 20 * dp
        val cols = floatArrayOf(x, r - 260 * dp, r - 190 * dp, r - 125 * dp, r - 60 * dp)
        var y = t + 28 * dp
        text("JUGADOR", cols[0], y, 12f, Color.argb(160,255,255,255))
        text("B", cols[1], y, 12f, Color.argb(160,255,255,255))
        text("M", cols[2], y, 12f, Color.argb(160,255,255,255))
        text("A", cols[3], y, 12f, Color.argb(160,255,255,255))
        text(if (hudState.gungame) "NIVEL" else "PTS", cols[4], y, 12f, Color.argb(160,255,255,255))
        // Gun game ranks by level, then kills. Otherwise tdm groups by team then score, and ffa
        // sorts by score alone.
        val sorted = hudState.players.sortedWith(
            if (hudState.gungame) HudViewDrawBoardKillsComparator(HudViewDrawBoardGgComparator())
            else HudViewDrawBoardScoreComparator(compareBy { if (hudState.mode == "tdm") it.team else "" }))
        for ((i, info) in sorted.withIndex()) {
            // Rows start 26 dp below the header, 24 dp apart.
            y = t + 28 * dp + (i * 24 + 26) * dp
            // Your own row is gold regardless of team.
            val col = if (info.id == hudState.myId) Color.rgb(255, 210, 80) else teamColor(info.team)
            p.color = Color.argb(60, Color.red(col), Color.green(col), Color.blue(col))
            // franja sutil bajo la fila
            c.drawRect(l + 10 * dp, y - 17 * dp, r - 10 * dp, y + 6 * dp, p)
            // Disconnected wins over not yet entered, which wins over downed.
            val tag = if (!info.connected) " (desc.)" else if (info.state == "pending") " · sin entrar"
                else if (!info.alive) " · abatido" else ""
            text("${info.name}$tag", cols[0], y, 14f, col, Paint.Align.LEFT)
            text("${info.kills}", cols[1], y, 14f, Color.WHITE, Paint.Align.LEFT)
            text("${info.deaths}", cols[2], y, 14f, Color.WHITE, Paint.Align.LEFT)
            text("${info.assists}", cols[3], y, 14f, Color.WHITE, Paint.Align.LEFT)
            // In gun game a player at or past the last level shows gold.
            text(if (hudState.gungame) "${info.gg}/${hudState.ggTotal}" else "${info.score}", cols[4], y, 14f,
                if (hudState.gungame && hudState.ggTotal > 0 && info.gg >= hudState.ggTotal) GOLD else Color.WHITE, Paint.Align.LEFT)
        }
    }

    /**
     * Clears the shader and xfermode so nothing left on the shared paint tints the full-screen
     * panel.
     */
    private fun drawClosing(c: Canvas, msg: String) {
        val w = width.toFloat(); val h = height.toFloat(); val cx = w / 2f
        p.style = Paint.Style.FILL; p.shader = null; p.xfermode = null
        p.color = Color.argb(225, 6, 8, 12)
        c.drawRect(0f, 0f, w, h, p)
        p.color = ACCENT
        c.drawRect(w * 0.2f, h * 0.36f, w * 0.8f, h * 0.36f + 3 * dp, p)
        text("SALA CERRADA", cx, h * 0.36f - 14 * dp, 34f, ACCENT, Paint.Align.CENTER)
        msg.split("\n").forEachIndexed { i, line ->
            text(line, cx, h * 0.36f + (36 + i * 26) * dp, 20f, Color.WHITE, Paint.Align.CENTER)
        }
        text("Volviendo al menú…", cx, h * 0.80f, 14f, Color.argb(190, 255, 255, 255), Paint.Align.CENTER)
    }

    /**
     * endTitle!! relies on onDraw calling this only when endTitle is set.
     */
    private fun drawEnd(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val cx = w / 2f
        p.style = Paint.Style.FILL; p.color = Color.argb(235, 6, 8, 12)
        c.drawRect(0f, 0f, w, h, p)
        text(hudState.endTitle!!, cx, h * 0.24f, 64f, if (hudState.endWin) ACCENT else Color.argb(220, 200, 200, 200), Paint.Align.CENTER)
        hudState.endLines.forEachIndexed { i, ln ->
            text(ln, cx, h * 0.24f + (40 + i * 26) * dp, if (i == 0) 18f else 16f, if (i == 0) Color.WHITE else Color.argb(220, 230, 230, 230), Paint.Align.CENTER)
        }
    }

    /**
     * The fill fraction is clamped to 0..1, so a value of 1.3 fills the bar without overflowing.
     */
    private fun bar(c: Canvas, x: Float, y: Float, w: Float, h: Float, pct: Float, col: Int) {
        p.style = Paint.Style.FILL; p.color = Color.argb(140, 0, 0, 0)
        c.drawRect(x, y, x + w, y + h, p)
        p.color = col
        c.drawRect(x, y, x + w * pct.coerceIn(0f, 1f), y + h, p)
    }

    /**
     * Corner arms are 22% of the shorter side, 22 px for a 100×200 box, drawn as four L shapes
     * with the caller's paint.
     */
    private fun brackets(c: Canvas, r: RectF) {
        val s = minOf(r.width(), r.height()) * 0.22f
        path.reset(); path.fillType = Path.FillType.WINDING
        path.moveTo(r.left, r.top + s); path.lineTo(r.left, r.top); path.lineTo(r.left + s, r.top)
        path.moveTo(r.right - s, r.top); path.lineTo(r.right, r.top); path.lineTo(r.right, r.top + s)
        path.moveTo(r.right, r.bottom - s); path.lineTo(r.right, r.bottom); path.lineTo(r.right - s, r.bottom)
        path.moveTo(r.left + s, r.bottom); path.lineTo(r.left, r.bottom); path.lineTo(r.left, r.bottom - s)
        c.drawPath(path, p)
    }
}
