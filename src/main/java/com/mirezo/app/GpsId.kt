/*
 * Tests whether another player's position matches an observed compass bearing and an estimated
 * distance. at() turns a raw fix into a Pos, extrapolated by its last velocity and carrying extra
 * uncertainty for that step. fit() converts the pair's bearing and distance into z-scores against
 * the observations, and Fit derives a tight gate and a looser plausibility test from them.
 * duelContradicts() runs fit() twice with different accuracy floors to decide whether the
 * observation rules the pair out.
 */
package com.mirezo.app

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

// Identificación de jugadores por GPS: distancia y rumbo entre dos posiciones,
// contrastados con un rumbo observado (compás) y una distancia estimada.
object GpsId {
    // Posición con su incertidumbre: acc base del fix + error de extrapolación.
    class Pos(val lat: Double, val lon: Double, val acc: Double, val extra: Double)

    /**
     * Approximate metres per degree of latitude; longitude uses it scaled by cos(lat).
     */
    private const val M_PER_DEG = 111320.0

    // Retraso supuesto del fix al extrapolar.
    const val FIX_LAG_MS = 300L

    // Edad máxima de un fix usable.
    const val STALE_MAX_MS = 10_000L

    // Extrapolación: incertidumbre como fracción del desplazamiento, tiempo y
    // distancia máximos.
    const val EXTRAP_SIGMA_K = 0.5
    const val EXTRAP_MAX_S = 2.0
    const val EXTRAP_MAX_M = 6.0

    const val POS_K_REL = 0.6
    const val POS_K_ABS = 1.0

    // Ruido de referencia del compás (grados).
    const val COMPASS_SIGMA_DEG = 9.0

    // Umbrales z de rumbo: plausibilidad y ajuste.
    const val COMP_Z = 3.0
    const val GATE_Z = 2.5

    // Umbral z de distancia para plausibilidad.
    const val COMP_DIST_Z = 3.5
    const val VIS_DIST_FRAC = 0.25

    // Ruido del compás cuando está marcado como malo (grados).
    const val COMPASS_BAD_SIGMA_DEG = 20.0

    // Piso de precisión para la prueba de rumbo en duelContradicts.
    const val DUEL_ACC_FLOOR_M = 8.0

    const val LOCK_FRAMES = 3
    const val UNLOCK_Z = 4.0
    const val UNLOCK_MS = 3_000L

    // Contradicción (duelContradicts): piso de precisión para la prueba de
    // distancia, separación mínima para fiarse del rumbo y umbral z.
    const val DUEL_DIST_FLOOR_M = 5.0
    const val DUEL_BEARING_SEP = 1.5
    const val DUEL_DIST_Z = 2.5

    // Umbral z de distancia para el ajuste.
    const val DIST_GATE_Z = 3.0
    const val LR_MIN = 8.0

    // Razón de precisiones y distancia a partir de las cuales se ensancha la
    // incertidumbre de posición en fit().
    const val REL_ACC_RATIO = 2.0
    const val REL_NEAR_M = 50.0

    class Fit(
        val d: Double, val signed: Double,
        val zTh: Double, val zD: Double,
        val ll: Double, val accSum: Double, val sPos: Double,
    ) {
        /**
         * fit is the stricter test (bearing z ≤ 2.5, distance z ≤ 3); plausible allows 3 and 3.5.
         */
        val fit get() = zTh <= GATE_Z && zD <= DIST_GATE_Z
        val plausible get() = zTh <= COMP_Z && zD <= COMP_DIST_Z
    }

    // Extrapola la posición al `now` con la última velocidad (este/norte),
    // como mucho EXTRAP_MAX_S segundos y EXTRAP_MAX_M metros.
    // null ⇒ sin fix o fix de más de STALE_MAX_MS.
    fun at(
        lat: Double?, lon: Double?, acc: Double, ve: Double, vn: Double,
        fixAt: Long, now: Long,
    ): Pos? {
        // A zero fixAt means no fix has been accepted yet.
        if (lat == null || lon == null || lat.isNaN() || lon.isNaN() || fixAt <= 0L)
            return null
        val ageMs = now - fixAt
        if (ageMs > STALE_MAX_MS) return null
        // Extrapolates over the fix age plus the 300 ms lag, clamped to 0..2 s. A fix 700 ms old
        // moving at 3 m/s east shifts 3 m east and adds 1.5 m of extra uncertainty.
        val tsec = ((ageMs + FIX_LAG_MS) / 1000.0).coerceIn(0.0, EXTRAP_MAX_S)
        var de = (if (ve.isNaN()) 0.0 else ve) * tsec
        var dn = (if (vn.isNaN()) 0.0 else vn) * tsec
        val dist = hypot(de, dn)
        // Longer shifts are scaled down to 6 m in the same direction, so extra never exceeds 3 m.
        if (dist > EXTRAP_MAX_M) {
            val s = EXTRAP_MAX_M / dist; de *= s; dn *= s
        }
        val coslat = cos(Math.toRadians(lat))
        return Pos(
            lat + dn / M_PER_DEG, lon + de / (M_PER_DEG * coslat),
            max(1.0, acc), min(dist, EXTRAP_MAX_M) * EXTRAP_SIGMA_K,
        )
    }

    // Ajuste de b visto desde a contra el rumbo observado `obs` y la distancia
    // estimada `est` (≤0: sin estimación). accFloor = precisión mínima asumida.
    fun fit(
        a: Pos, b: Pos, obs: Double?, est: Double,
        compassSigma: Double, accFloor: Double = 0.0,
    ): Fit {
        // accFloor raises each accuracy only for this test; accSum in the result still uses the
        // raw values.
        val sA = max(accFloor, a.acc); val sB = max(accFloor, b.acc)
        // East and north offset of b from a in metres, with longitude scaled at the mean latitude.
        val de = (b.lon - a.lon) * M_PER_DEG * cos(Math.toRadians((a.lat + b.lat) / 2.0))
        val dn = (b.lat - a.lat) * M_PER_DEG
        val dm = hypot(de, dn)
        // Bearing from a to b, clockwise from north, folded into 0..360.
        val th = ((Math.toDegrees(atan2(de, dn)) + 360.0) % 360.0)
        // La incertidumbre de posición pasa de 0.6× a 1.0× la suma de precisiones
        // cuanto más dispares son las precisiones o más lejos están los puntos.
        val ratio = max(sA, sB) / max(1.0, min(sA, sB))
        // Example: accuracies 4 m and 12 m give ratio 3 and blend 0.5. At 30 m apart baseline is
        // 0, so dfit = 0.8 and sPos = 0.8 × 16 = 12.8 m plus both extrapolation terms.
        val blend = ((ratio - REL_ACC_RATIO) / 2.0).coerceIn(0.0, 1.0)
        val baseline = ((dm - REL_NEAR_M) / REL_NEAR_M).coerceIn(0.0, 1.0)
        val dfit = max(blend, baseline) * 0.4 + POS_K_REL
        val sPos = dfit * (sA + sB) + a.extra + b.extra
        // Position uncertainty becomes an angle seen over the distance (floored at 1 m), combined
        // in quadrature with compass noise. Close pairs therefore tolerate large bearing errors.
        val sTh = hypot(Math.toDegrees(atan2(sPos, max(dm, 1.0))), compassSigma)
        // Without an observed bearing, signed and the bearing z-score are 0, so only distance can
        // fail the gates.
        val signed = if (obs != null) Ident.signedDiff(th, obs) else 0.0
        // Sigma de distancia: incertidumbre de posición combinada con el 25 %
        // de la distancia estimada + 0.5 m.
        val vTerm = if (est > 0.0) VIS_DIST_FRAC * est.coerceAtLeast(0.0) else 0.0
        val sSpeed = hypot(sPos, 0.5 + vTerm)
        val zTh = abs(signed) / sTh
        // With no estimate (est ≤ 0), the distance z-score is 0.
        val zD = if (est > 0.0) abs(dm - est) / sSpeed else 0.0
        // ll is −½(zTh² + zD²), a Gaussian log-likelihood up to a constant, so a higher value
        // means a better match.
        return Fit(
            d = dm, signed = signed, zTh = zTh, zD = zD,
            ll = -0.5 * (zTh * zTh + zD * zD),
            accSum = a.acc + b.acc, sPos = sPos,
        )
    }

    // Contradicción: la distancia no encaja con la estimada, o el rumbo no
    // encaja con el observado estando lo bastante lejos para fiarse de él.
    fun duelContradicts(
        a: Pos, b: Pos, obs: Double?, est: Double,
        compassSigma: Double,
    ): Boolean {
        // The distance test uses the 5 m floor and the bearing test the 8 m floor, so bearing
        // contradictions need a wider margin.
        val awayBearing = fit(a, b, obs, est, compassSigma, DUEL_ACC_FLOOR_M)
        val away = fit(a, b, obs, est, compassSigma, DUEL_DIST_FLOOR_M)
        val distOnly = est > 0.0 && away.zD > DUEL_DIST_Z
        // The bearing counts only when the pair is at least 1.5 × sPos apart; closer pairs never
        // contradict on bearing. Its z limit reuses DUEL_DIST_Z, 2.5.
        val bearingSolid = obs != null && awayBearing.d >= awayBearing.sPos * DUEL_BEARING_SEP
        val bearingOnly = bearingSolid && awayBearing.zTh > DUEL_DIST_Z
        return distOnly || bearingOnly
    }
}
