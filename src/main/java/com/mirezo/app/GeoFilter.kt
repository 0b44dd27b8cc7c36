/*
 * Smooths successive position fixes into one estimate. update() grows the shared variance with
 * elapsed time, blends the fix in with a gain from that variance against the fix's squared
 * accuracy, then shrinks the variance; accuracy is its square root.
 */
package com.mirezo.app

// Filtro de Kalman 1D sobre lat/lon con una sola varianza (metros²).
// La varianza crece con el tiempo entre fixes (ruido de proceso qMs por
// segundo) y se reinicia si no hubo fix en más de 12 s.
class GeoFilter {
    private var tMs = 0L
    var lat = Double.NaN
        private set
    var lon = Double.NaN
        private set
    /**
     * A negative value means no estimate yet: accuracy reports 999 and the next update() seeds
     * directly from the fix.
     */
    private var variance = -1.0

    val accuracy: Double get() = if (variance < 0.0) 999.0 else Math.sqrt(variance)

    // Predice y fusiona el fix. Devuelve false si el fix es anterior al último.
    fun update(
        la: Double,
        lo: Double,
        acc: Double,
        timeMs: Long,
        qMs: Double = 3.0
    ): Boolean {
        val r = acc.coerceAtLeast(1.0)
        if (variance < 0.0 || lat.isNaN() || timeMs - tMs > 12_000L) {
            lat = la
            lon = lo
            variance = r * r
            tMs = timeMs
            return true
        }
        if (timeMs < tMs) return false
        val dt = (timeMs - tMs) / 1000.0
        if (dt > 0.0) {
            variance += dt * qMs * qMs
            tMs = timeMs
        }
        // Example: variance 100 (10 m), a 10 m fix 1 s later with qMs 3 gives variance 109, gain
        // 109/209 ≈ 0.52, new variance ≈ 52, accuracy ≈ 7.2 m.
        val k = variance / (r * r + variance)
        lat += (la - lat) * k
        lon += (lo - lon) * k
        variance *= (1 - k)
        return true
    }
}
