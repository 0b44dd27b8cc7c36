// Stand-in: Utils de OpenCV para Android (Mat <-> Bitmap) sobre OpenCV de escritorio.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    // Bitmap ARGB_8888 -> Mat RGBA (CV_8UC4) del mismo tamaño.
    @JvmStatic fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h); bmp.getPixels(px, 0, w, 0, 0, w, h)
        val b = ByteArray(w * h * 4)
        for (i in px.indices) { val c = px[i]
            b[i * 4] = (c shr 16).toByte(); b[i * 4 + 1] = (c shr 8).toByte(); b[i * 4 + 2] = c.toByte(); b[i * 4 + 3] = (c ushr 24).toByte() }
        mat.create(h, w, CvType.CV_8UC4); mat.put(0, 0, b)
    }

    // Mat RGBA (CV_8UC4) -> Bitmap del mismo tamaño.
    @JvmStatic fun matToBitmap(mat: Mat, bmp: Bitmap) {
        val w = mat.cols(); val h = mat.rows()
        require(mat.type() == CvType.CV_8UC4 && w == bmp.width && h == bmp.height) { "Mat RGBA del tamaño del bitmap" }
        val b = ByteArray(w * h * 4); mat.get(0, 0, b)
        val px = IntArray(w * h) { i -> val o = i * 4
            (b[o + 3].toInt() and 0xFF shl 24) or (b[o].toInt() and 0xFF shl 16) or (b[o + 1].toInt() and 0xFF shl 8) or (b[o + 2].toInt() and 0xFF) }
        bmp.setPixels(px, 0, w, 0, 0, w, h)
    }
}
