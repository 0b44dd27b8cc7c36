/*
 * Holds a detected marker's corners and side length; center is their mean, recomputed on every
 * access.
 */
package com.mirezo.app

import android.graphics.PointF

data class Marker(val id: Int, val corners: List<PointF>, val sidePx: Float) {
    val center: PointF
        get() = PointF(corners.map { it.x }.average().toFloat(), corners.map { it.y }.average().toFloat())
}
