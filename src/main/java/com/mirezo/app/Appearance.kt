/*
 * Builds and compares a clothing-colour fingerprint for a Person. regions picks a torso box and an
 * optional legs box inside the bounding box. signature samples a 16×16 grid in each box and fills
 * a 56-value array: two 28-value blocks, each holding 25 CbCr bins and then 3 luma bins, with each
 * part normalised to sum 1. similarity scores two such arrays with weighted Bhattacharyya
 * coefficients. mean averages several signatures into the same layout, and similarity can still
 * compare the result because it renormalises each slice.
 */
package com.mirezo.app

import android.graphics.RectF
import kotlin.math.sqrt

/**
 * Huella de apariencia: histograma de crominancia (CbCr) y luminancia sobre dos
 * regiones del cuerpo, calculado sólo sobre los píxeles que acepta la máscara
 * (si la hay). Compara con coeficiente de Bhattacharyya.
 *
 * Distingue colores de ropa, no identifica personas (ropa idéntica colisiona).
 */
object Appearance {
    // Dos regiones: torso (hombros→caderas) y piernas (caderas→marca inferior más baja).
    // null si la caja es demasiado pequeña; sin marcas visibles se usan proporciones de la caja.
    fun regions(p: Person): Pair<RectF, RectF?>? {
        // Boxes no wider than 8 or no taller than 24 yield null, so signature also returns null
        // for them.
        val b = p.box
        if (b.width() <= 8 || b.height() <= 24) return null
        // An index counts only when the person is not boxOnly, the index exists in vis and its
        // value exceeds PT; otherwise the box proportions below are used.
        fun ok(i: Int) = !p.boxOnly && i < p.vis.size && p.vis[i] > PT
        val shY = listOf(11, 12).filter(::ok).map { p.lm[it].y }
        val hpY = listOf(23, 24).filter(::ok).map { p.lm[it].y }
        val kyY = listOf(25, 26, 27, 28).filter(::ok).map { p.lm[it].y }
        val top = if (shY.isEmpty()) b.top + b.height() * 0.18f else shY.average().toFloat()
        val hip = if (hpY.isEmpty()) b.top + b.height() * 0.52f else hpY.average().toFloat()
        // Forces a minimum torso height: if the hip line is not more than 8 below top, it becomes
        // top + max(8, 30% of box height).
        val hipEff = if (hip > top + 8) hip else top + maxOf(8f, b.height() * 0.3f)
        // E.g. a 100-tall box with no usable landmarks gives top = b.top+18 and hip = b.top+52, so
        // d = 34 and the torso spans top+4.08 to top+31.28.
        val d = hipEff - top
        // Both regions drop 22% of the width on each side, keeping the central 56% of the box.
        val x0 = b.left + b.width() * 0.22f
        val x1 = b.right - b.width() * 0.22f
        val torso = RectF(x0, top + d * 0.12f, x1, top + d * 0.92f)
        // The lowest accepted y of the last index group, clamped to the box bottom, ends the legs;
        // with none accepted the box bottom is used.
        val knee = kyY.maxOrNull()?.coerceAtMost(b.bottom) ?: b.bottom
        // Legs need more than 10 of height below the hip; in the 100-tall example dl = 48 and the
        // legs span hip+2.88 to hip+45.12.
        val legs = if (knee > hipEff + 10) {
            val dl = knee - hipEff
            RectF(x0, hipEff + dl * 0.06f, x1, hipEff + dl * 0.94f)
        } else null
        return torso to legs
    }

    const val CH = 5
    const val LUM = 3
    /**
     * REG = 28 values per region: 25 chroma cells at cbin(cb)*CH + cbin(cr), then 3 luma cells.
     * LEN = 56, with the torso block first and the legs at offset REG.
     */
    const val LEN = 2 * (CH * CH + LUM)
    const val REG = CH * CH + LUM

    // Umbral de visibilidad de una marca
    private const val PT = 0.5f

    /** rgb(x,y) → color empaquetado 0xAARRGGBB; inMask decide qué píxeles cuentan
     *  (null = todos). Devuelve la firma o null sin datos. */
    fun signature(p: Person, rgb: (Int, Int) -> Int, inMask: ((Int, Int) -> Boolean)?): FloatArray? {
        val (torso, legs) = regions(p) ?: return null
        val sig = FloatArray(LEN)
        var any = false
        for ((ri, region) in listOf(torso, legs).withIndex()) {
            // Missing or tiny regions leave their block at zero.
            if (region == null || region.width() <= 4 || region.height() <= 4) continue
            val hist = FloatArray(REG)
            var count = 0
            for (yi in 0 until 16) {
                // Samples the centre of each cell of a 16×16 grid, so at most 256 pixels per
                // region.
                val y = (region.top + region.height() * (yi + 0.5f) / 16).toInt()
                for (xi in 0 until 16) {
                    val x = (region.left + region.width() * (xi + 0.5f) / 16).toInt()
                    if (inMask != null && !inMask(x, y)) continue
                    val c = rgb(x, y)
                    val r = (c shr 16 and 0xFF).toFloat()
                    val g = (c shr 8 and 0xFF).toFloat()
                    val bl = (c and 0xFF).toFloat()
                    // RGB→YCbCr weights without the +128 offset, so neutral grey gives 0, 0:
                    // r=g=b=128 lands in chroma cell 12 and luma cell 26.
                    val cb = (-0.168736f * r - 0.331264f * g + bl * 0.5f).toInt()
                    val cr = (r * 0.5f - g * 0.418688f - bl * 0.081312f).toInt()
                    val y0 = (0.299f * r + 0.587f * g + 0.114f * bl).toInt()
                    // Each accepted pixel adds one to a chroma cell and one to a luma cell, so
                    // after dividing by count each part of the block sums to 1.
                    hist[cbin(cb) * CH + cbin(cr)] += 1f
                    hist[CH * CH + lbin(y0)] += 1f
                    count++
                }
            }
            if (count < MIN_SAMPLES) continue  // región casi toda fuera de máscara
            for (i in 0 until REG) sig[ri * REG + i] = hist[i] / count
            any = true
        }
        // Null only when neither region reached MIN_SAMPLES.
        return if (any) sig else null
    }

    private const val MIN_SAMPLES = 25

    // Crominancia centrada en 0
    private fun cbin(v: Int) = when {
        v < -15 -> 0; v < -5 -> 1; v <= 5 -> 2; v <= 15 -> 3; else -> 4
    }
    private fun lbin(y: Int) = when {
        y < 60 -> 0; y < 140 -> 1; else -> 2
    }

    /** Similitud 0..1 de dos firmas (pesos torso 0.6 / piernas 0.4). */
    fun similarity(a: FloatArray?, b: FloatArray?): Float? {
        // Arrays of any other length give null rather than a score.
        if (a == null || b == null || a.size != LEN || b.size != LEN) return null
        var score = 0f; var wSum = 0f
        for ((ri, w) in listOf(0 to 0.6f, REG to 0.4f)) {
            // A region is skipped when either signature has an all-zero chroma or luma part there,
            // and wSum renormalises. With only torsos comparable, bc = 0.9 and bl = 0.8 give
            // 0.6·0.87/0.6 = 0.87.
            val bc = bhattacharyya(a, b, ri, CH * CH) ?: continue
            val bl = bhattacharyya(a, b, ri + CH * CH, LUM) ?: continue
            score += w * (0.7f * bc + 0.3f * bl)
            wSum += w
        }
        return if (wSum > 0) score / wSum else null
    }

    private fun bhattacharyya(a: FloatArray, b: FloatArray, off: Int, len: Int): Float? {
        var sa = 0f; var sb = 0f; var bc = 0f
        // Each slice is divided by its own sum, so averaged signatures whose blocks sum to less
        // than 1 still score on the same 0..1 scale.
        for (i in off until off + len) { sa += a[i]; sb += b[i] }
        if (sa <= 0f || sb <= 0f) return null
        // Sum of sqrt(p·q) over the slice: 1 for identical distributions, 0 when they share no
        // occupied bin.
        for (i in off until off + len) bc += sqrt((a[i] / sa) * (b[i] / sb))
        return bc
    }

    /** Promedio de firmas. */
    fun mean(sigs: List<FloatArray>): FloatArray? {
        if (sigs.isEmpty()) return null
        val out = FloatArray(LEN)
        // Every input needs at least LEN entries. A region missing from some inputs ends with a
        // block summing to the fraction of inputs that had it.
        for (s in sigs) for (i in 0 until LEN) out[i] += s[i] / sigs.size
        return out
    }

    /** Umbral de similitud y margen mínimo. */
    const val SIM_MIN = 0.70f
    const val MARGIN_MIN = 0.10f
}
