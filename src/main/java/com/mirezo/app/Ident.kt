/*
 * Provides geodesic helpers and marker-based identity assignment. bearing gives the initial
 * heading from point 1 to point 2, and haversine gives the great-circle distance in metres on a
 * 6371 km sphere. The angle differences compare headings across the 0/360 wrap, and byMarkers
 * rewrites person ids in place.
 */
package com.mirezo.app

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Ident {
    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = rad(lat1); val p2 = rad(lat2); val dl = rad(lon2 - lon1)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 returns (-180, 180]; adding 360 and taking % 360 folds the result into [0, 360),
        // so -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** Smallest signed angle difference, result in [-180, 180). */
    fun signedDiff(a: Double, b: Double): Double = ((a - b) % 360 + 540) % 360 - 180

    /**
     * angDiff(350, 10) is 20, not 340.
     */
    fun angDiff(a: Double, b: Double): Double = abs(signedDiff(a, b))

    fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371000.0
        val p1 = rad(lat1); val p2 = rad(lat2); val dp = rad(lat2 - lat1); val dl = rad(lon2 - lon1)
        // a is the haversine of the central angle; 2·asin(√a) recovers that angle, and multiplying
        // by r gives metres.
        val a = sin(dp / 2).let { it * it } + cos(p1) * cos(p2) * sin(dl / 2).let { it * it }
        return 2 * r * asin(sqrt(a))
    }

    private fun rad(d: Double) = d * PI / 180

    /** Give each marker-sourced person (evidence=="A") the id of the player
     *  registered for its marker; everyone else gets no id. */
    fun byMarkers(fr: FrameResult, byMarker: Map<Int, PlayerInfo>) {
        for (p in fr.persons) {
            // Every person is assigned, so ids left from earlier frames are cleared.
            p.pid = if (p.evidence != "A") null else p.marker?.let { byMarker[it]?.id }
        }
    }
}
