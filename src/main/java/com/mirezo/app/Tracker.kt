/*
 * Convierte un fotograma de la cámara en un FrameResult con OpenCV: marcadores ArUco (4x4_50, como
 * los imprime MarkersActivity) y personas (detector HOG de peatones sobre el gris reducido, más una
 * persona por cada marcador de jugador que no cae en una caja detectada). Sigue a cada persona entre
 * fotogramas por solape de cajas. Corre en el hilo del analizador, un fotograma cada vez.
 */
package com.mirezo.app

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfRect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.ArucoDetector
import org.opencv.objdetect.HOGDescriptor
import org.opencv.objdetect.Objdetect
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class Tracker {
    init { OpenCVLoader.initLocal() }

    private val aruco = ArucoDetector(Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50))
    private val hog = HOGDescriptor().apply { setSVMDetector(HOGDescriptor.getDefaultPeopleDetector()) }

    /** Una persona seguida: su última caja, cuántos fotogramas lleva y su marcador. */
    private class Track(val id: Int, var box: RectF, var seen: Int, var marker: Int?, var markerAt: Long, var lastAt: Long, var person: Person)
    private var tracks = ArrayList<Track>()
    private var nextId = 1
    private var lastFrameAt = 0L
    private var fps = 0f

    fun process(bmp: Bitmap, fPx: Float): FrameResult {
        val t0 = SystemClock.uptimeMillis()
        val w = bmp.width; val h = bmp.height
        val rgba = Mat(); Utils.bitmapToMat(bmp, rgba)
        val grey = Mat(); Imgproc.cvtColor(rgba, grey, Imgproc.COLOR_RGBA2GRAY)

        // Marcadores
        val corners = ArrayList<Mat>(); val ids = Mat()
        aruco.detectMarkers(grey, corners, ids)
        val markers = corners.mapIndexed { i, c ->
            val pts = List(4) { k -> c.get(0, k).let { PointF(it[0].toFloat(), it[1].toFloat()) } }
            val side = (0 until 4).map { k -> pts[k].let { a -> pts[(k + 1) % 4].let { b -> hypot(a.x - b.x, a.y - b.y) } } }.average().toFloat()
            Marker(ids.get(i, 0)[0].toInt(), pts, side)
        }

        // Personas por HOG en el gris reducido a ~320 px de ancho
        val k = min(1f, 320f / w)
        val small = Mat(); Imgproc.resize(grey, small, Size((w * k).toDouble(), (h * k).toDouble()))
        val rects = MatOfRect()
        if (small.cols() >= 64 && small.rows() >= 128) hog.detectMultiScale(small, rects, MatOfDouble())
        val persons = ArrayList<Person>()
        for (r in rects.toArray()) {
            val box = RectF(r.x / k, r.y / k, (r.x + r.width) / k, (r.y + r.height) / k)
            persons += person(box).apply { detBox = RectF(box) }
        }
        // Un marcador de jugador dentro de una caja le da su marcador; si no, una persona estimada
        // a partir de él (un cuadrado de 20 cm en el pecho).
        val visible = HashMap<Person, Marker>()
        for (m in markers) {
            if (m.id > Rules.MAX_PLAYER_MARKER) continue
            val c = m.center
            val p = persons.firstOrNull { it.marker == null && it.box.contains(c.x, c.y) }
                ?: person(RectF(c.x - 1.25f * m.sidePx, c.y - 2.25f * m.sidePx, c.x + 1.25f * m.sidePx, c.y + 6.5f * m.sidePx)).also { persons += it }
            p.marker = m.id; p.markerVisibleNow = true; p.evidence = "A"; visible[p] = m
        }
        for (rgb in listOf(rgba, grey, small, ids)) rgb.release()
        corners.forEach { it.release() }

        val now = SystemClock.uptimeMillis()
        follow(persons, now)
        for (p in persons) {
            val m = visible[p]
            p.distM = if (m != null) 0.20f * fPx / m.sidePx else 1.7f * fPx / p.box.height()
            p.sig = Appearance.signature(p, { x, y -> bmp.getPixel(x.coerceIn(0, w - 1), y.coerceIn(0, h - 1)) }, null)
        }
        if (lastFrameAt > 0) { val inst = 1000f / max(1L, now - lastFrameAt); fps = if (fps == 0f) inst else fps * 0.8f + inst * 0.2f }
        lastFrameAt = now
        // las pistas recién perdidas siguen un momento como `stale`
        val all = persons + tracks.filter { it.lastAt < now }.map { it.person.apply { stale = true } }
        return FrameResult(w, h, all, markers, fps, SystemClock.uptimeMillis() - t0, fPx)
    }

    private fun person(box: RectF) = Person(emptyArray(), FloatArray(0), box, null, 0, 0, 1f, boxOnly = true)

    /** Empareja con las pistas del fotograma anterior por solape de cajas (mismo trackId). */
    private fun follow(persons: List<Person>, now: Long) {
        val free = tracks.toMutableList()
        val next = ArrayList<Track>()
        for (p in persons.sortedByDescending { it.box.width() * it.box.height() }) {
            val t = free.maxByOrNull { iou(it.box, p.box) }?.takeIf { iou(it.box, p.box) > 0.3f }
            val tr = if (t != null) { free.remove(t); t.apply { box = p.box; seen++; lastAt = now; person = p } }
                     else Track(nextId++, p.box, 1, null, 0L, now, p)
            if (p.markerVisibleNow) { tr.marker = p.marker; tr.markerAt = now }
            // el marcador se conserva IDENTITY_TTL_MS después de verlo por última vez
            else if (tr.marker != null && now - tr.markerAt <= Rules.IDENTITY_TTL_MS) { p.marker = tr.marker; p.evidence = "A" }
            p.trackId = tr.id
            p.confirmed = tr.seen >= 2 || p.marker != null
            next += tr
        }
        // una pista sin pareja se queda 300 ms
        next += free.filter { now - it.lastAt <= 300 }
        tracks = next
    }

    private fun iou(a: RectF, b: RectF): Float {
        val iw = min(a.right, b.right) - max(a.left, b.left); val ih = min(a.bottom, b.bottom) - max(a.top, b.top)
        if (iw <= 0 || ih <= 0) return 0f
        val inter = iw * ih
        return inter / (a.width() * a.height() + b.width() * b.height() - inter)
    }
}
