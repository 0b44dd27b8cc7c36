/*
 * Read-only holder of one frame's w, h, persons, markers, fps, procMs and fPx.
 */
package com.mirezo.app

class FrameResult(
    val w: Int,
    val h: Int,
    val persons: List<Person>,
    val markers: List<Marker>,
    val fps: Float,
    val procMs: Long,
    val fPx: Float
)
