/*
 * Runs a shooting-range game whose targets stay at fixed east/north positions on the ground around
 * the phone, and projects them onto the screen using the device's rotation sensor. The sensor
 * callback writes a rotation matrix under a lock, and beginFrame copies it once per frame and
 * picks an orientation sign. project, bearingOff, spawn and shoot all read that copy, so
 * beginFrame must run first in each frame. step moves patrolling targets, drops downed targets and
 * old pops, and keeps up to four targets alive; shoot tests targets nearest first and updates the
 * score counters, and miss resets the streak.
 */
package com.mirezo.app

import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.WindowManager
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Shooting-range practice. Targets are anchored to the WORLD (east/north
 * metres around the phone), so the phone frame moves over them like a pair
 * of binoculars — you physically pan to find each one, then aim.
 *
 * Kill feed: every hit pops its points just above the shot point.
 */
class Practice(ctx: Context) : SensorEventListener {
    enum class Kind { BULL, MAN, PLATE }
    /**
     * x is metres east and y metres north of the phone; hitAt stays 0 until the target is downed,
     * and hx/hy keep the local metre coordinates of the latest hit.
     */
    class Target(val kind: Kind, var x: Double, var y: Double, val born: Long) {
        var hits = 0
        var hx = 0f; var hy = 0f
        var hitAt = 0L
        val dist get() = hypot(x, y)
        // movers (man-size only): constant drift along an axis within a patrol segment
        var vx = 0.0; var vy = 0.0
        /**
         * ox/oy is the patrol centre and span the largest distance allowed from it; a span of 0
         * means the target never moves.
         */
        var ox = 0.0; var oy = 0.0
        var span = 0.0
        var lastHitAt = 0L
    }
    class Pop(val text: String, val x: Float, val y: Float, val color: Int, val t: Long)

    /**
     * shoot and miss change these counters, except shots, which the shooter counts once per
     * trigger pull.
     */
    var points = 0; var hits = 0; var shots = 0; var best = 0; var streak = 0; var heads = 0

    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Starts as the identity so projection works before the first sensor event arrives.
     */
    private val rot = FloatArray(9).apply { this[0] = 1f; this[4] = 1f; this[8] = 1f }
    /**
     * Written on the sensor thread and read by step, hence volatile.
     */
    @Volatile var hasRot = false; private set
    /**
     * Keyed by display rotation.
     */
    private val upSign = HashMap<Int, Float>()   // remember each orientation's sign

    val targets = ArrayList<Target>()
    val pops = ArrayList<Pop>()
    private val rnd = Random()
    private var nextSpawn = 0L
    private var lastStep = 0L

    // weapon class sets the engagement band; phone height is the eye level
    // targets are projected from
    var weaponCls = "ar"
    val phoneH = 1.45

    /**
     * Uses the game rotation vector, or the plain rotation vector if it is absent; with neither,
     * hasRot stays false and step never spawns anything.
     */
    fun start() {
        val s = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            ?: sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        s?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }
    fun stop() = sm.unregisterListener(this)

    override fun onSensorChanged(event: SensorEvent) {
        // Locks the same array that beginFrame copies, so a frame never reads a half-written
        // matrix.
        synchronized(rot) { SensorManager.getRotationMatrixFromVector(rot, event.values) }
        hasRot = true
    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * The negated third column is the direction out of the back of the device, in east, north, up.
     */
    private fun forward(r: FloatArray) =
        doubleArrayOf(-r[2].toDouble(), -r[5].toDouble(), -r[8].toDouble())
    // snapshot of the rotation taken once per render frame
    private val pr = FloatArray(9)
    private var sgn = 1f
    fun beginFrame() {
        synchronized(rot) { System.arraycopy(rot, 0, pr, 0, 9) }
        val rn = wm.defaultDisplay.rotation
        // A sign is stored only while pr[6] is clearly away from zero; near zero the stored sign
        // for this rotation is reused, so noise cannot flip the image.
        if (abs(pr[6]) > 0.45f) upSign[rn] = if (pr[6] > 0f) 1f else -1f
        sgn = upSign[rn] ?: (if (pr[6] >= 0f) 1f else -1f)
    }

    class Proj(val x: Float, val y: Float, val depth: Double)

    /** World point (east, north, up) → screen, or null if behind or too close to the camera. */
    fun project(wx: Double, wy: Double, wz: Double, cx: Float, cy: Float, f: Float): Proj? {
        /**
         * Multiplies by the transposed matrix, which expresses the world point in device axes: e
         * along device x, n along device y, up along device z.
         */
        val e = pr[0] * wx + pr[3] * wy + pr[6] * wz
        val n = pr[1] * wx + pr[4] * wy + pr[7] * wz
        val up = pr[2] * wx + pr[5] * wy + pr[8] * wz
        val depth = -up
        /**
         * Points less than 0.25 m in front, or behind, give null.
         */
        if (depth < 0.25) return null
        /**
         * Screen x comes from the device-y component and screen y from the device-x component,
         * both flipped by sgn; a point straight ahead lands on (cx, cy).
         */
        return Proj(cx + (-sgn * n * f / depth).toFloat(), cy - (f * (sgn * e) / depth).toFloat(), depth)
    }

    /**
     * Signed horizontal angle from the phone's heading to the point, with bearings measured
     * clockwise from north by atan2(x, y).
     */
    fun bearingOff(wx: Double, wy: Double): Double {
        val f = forward(pr)
        // normalise to [-pi, pi]
        var d = atan2(wx, wy) - atan2(f[0], f[1])
        while (d > PI) d -= 2 * PI
        while (d < -PI) d += 2 * PI
        return d
    }

    /**
     * Minimum and maximum spawn distance in metres for each weapon class.
     */
    private fun range(): Pair<Double, Double> = when (weaponCls) {
        "smg" -> 6.0 to 32.0
        "pistol" -> 5.0 to 22.0
        "lmg" -> 10.0 to 60.0
        "sniper" -> 25.0 to 110.0
        "shotgun" -> 4.0 to 18.0
        else -> 8.0 to 55.0
    }

    private fun spawn(now: Long) {
        val fwd = forward(pr)
        // When the phone points nearly straight up or down, its heading is meaningless, so a
        // random one is used.
        val center = if (hypot(fwd[0], fwd[1]) > 0.2) atan2(fwd[0], fwd[1]) else rnd.nextDouble() * 2 * PI
        val (n0, n1) = range()
        for (attempt in 0 until 30) {
            // within a ±22° cone around where the phone points
            val ang = center + (rnd.nextDouble() * 2 - 1) * Math.toRadians(22.0)
            // power-bias the distance toward the near end
            val d = n0 + (n1 - n0) * Math.pow(rnd.nextDouble(), 1.35)
            val tx = d * sin(ang)
            val ty = d * cos(ang)
            // Skips spots within 7° and 12 m of an existing target; after 30 failed tries nothing
            // spawns this time.
            if (targets.any { abs(angleBetween(it.x, it.y, tx, ty)) < Math.toRadians(7.0) && abs(it.dist - d) < 12.0 }) continue
            val kind = when {
                // Plates appear only in the outer 28% of the band, and then half the time.
                d > n1 * 0.72 && rnd.nextFloat() < 0.5f -> Kind.PLATE      // long range = plates
                rnd.nextFloat() < 0.5f -> Kind.BULL
                else -> Kind.MAN
            }
            val t = Target(kind, tx, ty, now)
            // some man-size targets patrol: walk a segment across the line of sight
            if (kind == Kind.MAN && rnd.nextFloat() < 0.35f) {
                val sp = 0.7 + rnd.nextDouble() * 0.9
                val dir = if (rnd.nextBoolean()) 1 else -1
                // (cos, -sin) is perpendicular to the bearing (sin, cos), so movers cross the line
                // of sight at 0.7–1.6 m/s.
                t.vx = cos(ang) * sp * dir
                t.vy = -sin(ang) * sp * dir
                t.ox = tx; t.oy = ty
                t.span = 2.0 + rnd.nextDouble() * 2.5
            }
            targets.add(t); return
        }
    }
    private fun angleBetween(ax: Double, ay: Double, bx: Double, by: Double): Double {
        var d = atan2(bx, by) - atan2(ax, ay)
        while (d > PI) d -= 2 * PI
        while (d < -PI) d += 2 * PI
        return d
    }

    fun step(now: Long) {
        // dt is 0 on the first call and capped at 0.1 s so that a stall cannot make movers jump.
        val dt = if (lastStep == 0L) 0.0 else min(0.1, (now - lastStep) / 1000.0)
        lastStep = now
        // Until sensor data arrives nothing moves, expires or spawns.
        if (!hasRot) return
        // drift the movers; bounce them at their segment ends
        for (t in targets) {
            if (t.span <= 0 || t.hitAt != 0L) continue
            t.x += t.vx * dt; t.y += t.vy * dt
            val off = hypot(t.x - t.ox, t.y - t.oy)
            // Past the span the velocity reverses and the position is pulled back to the span:
            // span 3 with an offset of 3.2 scales the offset by 0.9375.
            if (off > t.span) { t.vx = -t.vx; t.vy = -t.vy
                t.x = t.ox + (t.x - t.ox) * (t.span / off); t.y = t.oy + (t.y - t.oy) * (t.span / off) }
        }
        // Downed targets remain 1.4 s after being downed.
        targets.removeAll { (it.hitAt > 0 && now - it.hitAt > 1400) }
        pops.removeAll { now - it.t > 1100 }
        // The next spawn comes 450–1149 ms later.
        if (targets.size < 4 && now >= nextSpawn) { spawn(now); nextSpawn = now + 450 + rnd.nextInt(700) }
    }

    class Hit(val points: Int, val head: Boolean, val down: Boolean)

    /**
     * Shot at screen point (px, py). The hit zone depends on the target:
     * bull = scored rings, man = head / torso / lower body (a head shot drops
     * it at once, the torso on the second hit, the lower body on the third),
     * plate = the middle. Distance adds to the score.
     */
    fun shoot(px: Float, py: Float, cx: Float, cy: Float, f: Float, now: Long, pellet: Boolean): Hit? {
        // closest first: the near target should eat the bullet
        val order = targets.filter { it.hitAt == 0L }.sortedBy { it.dist }
        for (t in order) {
            // Projects the target's base, which lies phoneH below eye level.
            val pr = project(t.x, t.y, -phoneH, cx, cy, f) ?: continue
            // Turns the pixel offset into metres at the target's depth: f 1000 at 20 m gives 50 px
            // per metre, so 25 px right is 0.5 m; dy counts upward from the base.
            val scale = f / pr.depth
            val dx = (px - pr.x) / scale
            val dy = (pr.y - py) / scale
            // local hit coords, man-size metres: head circle around y 1.62, torso 0.95..1.48, lower body 0.05..0.95
            var base = 0
            var gone = false; var head = false
            when (t.kind) {
                Kind.BULL -> {
                    val d = hypot(dx, dy - 1.25)
                    // Each ring is 0.035 m wide: d 0.1 gives ring 8 and 80 points; 90 or more, or
                    // a third hit, downs it.
                    if (d <= 0.35) { base = (10 - min(9, (d / 0.035).toInt())) * 10; gone = base >= 90 || t.hits >= 2 }
                }
                Kind.MAN -> {
                    if (hypot(dx, dy - 1.62) <= 0.12) { base = 100; gone = true; head = true }
                    else if (abs(dx) <= 0.24 && dy in 0.95..1.48) { base = 50; gone = t.hits >= 1 }
                    else if (abs(dx) <= 0.16 && dy in 0.05..0.95) { base = 25; gone = t.hits >= 2 }
                }
                Kind.PLATE -> { if (hypot(dx, dy - 1.05) <= 0.18) { base = 75; gone = true } }
            }
            if (base != 0) {
                // a pellet is a piece of a spread, so it scores half
                val p = (base * (t.dist / 60.0 + 1.0) * (if (pellet) 0.5 else 1.0)).toInt()
                t.hits++; t.lastHitAt = now; t.hx = dx.toFloat(); t.hy = dy.toFloat()
                if (gone) t.hitAt = now
                hits++; points += p; streak++; best = maxOf(best, streak)
                if (head) heads++
                pops.add(Pop("+$p", px, py - 18f, if (head) Color.rgb(255, 70, 60) else
                    if (gone) Color.rgb(255, 200, 60) else Color.WHITE, now))
                // Returning at the first scoring target means one shot hits at most one target,
                // but a shot that misses the near target's zones can still hit one farther away.
                return Hit(p, head, gone)
            }
        }
        return null
    }
    /**
     * Only this resets the streak; shoot returning null leaves it unchanged.
     */
    fun miss() { streak = 0 }
}
