/*
 * Lo visible de un disparo, compartido por la sala de mira y la partida: trazadores y chispas hacia
 * el punto de mira con su dispersión, destello de boca y retroceso, y la recuperación del retroceso
 * en cada vuelta del bucle.
 */
package com.mirezo.app

import android.graphics.PointF
import java.util.Random
import kotlin.math.abs
import kotlin.math.sign

/** Un disparo de [w] hacia (hx, hy) desde (ox, oy); devuelve el impacto de cada perdigón. */
fun HudState.shotFx(w: Weapon, spreadDeg: Double, hx: Float, hy: Float, ox: Float, oy: Float,
                    pxPerDeg: Float, dp: Float, rnd: Random, now: Long): List<PointF> {
    // Only multi-pellet loads count as shotgun fire; slugs fire a single projectile.
    val shotgun = w.pellets > 1 && w.ammo != "slug"
    val hits = List(w.pellets) {
        val sx = (rnd.nextGaussian() * spreadDeg).toFloat()
        val sy = (rnd.nextGaussian() * spreadDeg).toFloat()
        // The gaussian spread in degrees is divided by 2.5 before conversion to pixels. For
        // example, spread 0.9 with a draw of 1.0 gives 0.36°.
        val tx = hx + sx / 2.5f * pxPerDeg; val ty = hy - sy / 2.5f * pxPerDeg
        // The origin is jittered by up to ±3 dp. For shotgun pellets the fifth argument gets a
        // random 0..11 ms added to `now`; otherwise it is `now` itself.
        tracers.addLast(Tracer(ox + (rnd.nextFloat() - 0.5f) * 6 * dp, oy, tx, ty,
            now + if (shotgun) rnd.nextInt(12) else 0, w.ammo, shotgun))
        // Sparks reuse `Tracer` at the impact point: the first argument is a random 0..6, and
        // the time is `now` plus 55 ms for shotgun fire or 85 ms otherwise.
        sparks.addLast(Tracer(rnd.nextFloat() * 6f, 0f, tx, ty,
            now + if (shotgun) 55 else 85, w.ammo, shotgun))
        PointF(tx, ty)
    }
    muzzleFlashUntil = now + 45
    // Each shot adds 0.85..1.15 × recoilV, capped at 6. For the rifle, 0.32 gives about
    // 0.27..0.37 per shot. Sideways recoil moves by up to ±recoilH and stays within ±3.
    recoilY = (recoilY + w.recoilV.toFloat() * (0.85f + rnd.nextFloat() * 0.3f)).coerceAtMost(6f)
    recoilX = (recoilX + (rnd.nextFloat() * 2 - 1) * w.recoilH.toFloat()).coerceIn(-3f, 3f)
    return hits
}

/** Recuperación del retroceso en [dt] segundos, [sinceShotMs] después del último disparo. */
fun HudState.recoverRecoil(w: Weapon, dt: Float, sinceShotMs: Long) {
    // Recovery per tick is recovery × dt, cut to a quarter within 140 ms of a shot.
    // For example, 8 × 0.016 gives 0.128° per tick, or 0.032° while firing.
    val rec = w.recovery.toFloat() * dt * (if (sinceShotMs < 140) 0.25f else 1f)
    recoilY = if (recoilY > 0) (recoilY - rec).coerceAtLeast(0f) else 0f
    // Sideways recoil moves toward zero and is set to exactly zero once it is within
    // one step, so it never swings past zero.
    recoilX = if (abs(recoilX) > rec) recoilX - sign(recoilX) * rec else 0f
}
