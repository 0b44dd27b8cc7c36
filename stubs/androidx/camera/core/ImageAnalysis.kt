// Stand-in de CameraX: ImageAnalysis pasa los fotogramas al analizador en su executor; si el
// anterior sigue abierto, el fotograma se descarta (como STRATEGY_KEEP_ONLY_LATEST).
package androidx.camera.core

import android.graphics.Bitmap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer { fun analyze(image: ImageProxy) }
    class Builder { fun build() = ImageAnalysis() }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.executor = executor; this.analyzer = analyzer }

    /** Llamado por el stand-in de la cámara con cada fotograma. */
    internal fun offer(frame: Bitmap) {
        val ex = executor ?: return; val an = analyzer ?: return
        if (!busy.compareAndSet(false, true)) return
        ex.execute { an.analyze(ImageProxy(frame) { busy.set(false) }) }
    }
}

/** Un fotograma de la cámara; close() libera el analizador para el siguiente. */
class ImageProxy internal constructor(private val frame: Bitmap, private val onClose: () -> Unit) : AutoCloseable {
    fun toBitmap(): Bitmap = frame
    override fun close() = onClose()
}
