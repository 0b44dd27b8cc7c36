// Stand-in de CameraX. Sin fuente de fotogramas no hay cámara trasera: bindToLifecycle falla.
// Con la propiedad de sistema "mirezo.camera.frames" (rutas de imágenes separadas por comas) la
// cámara existe: cada ~66 ms el fotograma siguiente (en bucle) va al Preview y al ImageAnalysis,
// mientras el dueño del ciclo de vida está al menos STARTED.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    /** Lo que devuelve getInstance: listo al instante. */
    class Future internal constructor(private val p: ProcessCameraProvider) {
        fun addListener(r: Runnable, ex: Executor) = ex.execute(r)
        fun get() = p
    }

    companion object {
        const val FRAMES = "mirezo.camera.frames"
        const val FRAME_MS = 66L
        private val instance by lazy { ProcessCameraProvider() }
        fun getInstance(ctx: Context) = Future(instance)
    }

    private val main = Handler(Looper.getMainLooper())
    private var tick: Runnable? = null

    fun unbindAll() { tick?.let { main.removeCallbacks(it) }; tick = null }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val files = System.getProperty(FRAMES).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        require(files.isNotEmpty()) { "No available camera can be found" }
        val cache = HashMap<String, Bitmap?>()
        var i = 0
        val t = object : Runnable {
            override fun run() {
                val st = owner.lifecycle.currentState
                if (st == Lifecycle.State.DESTROYED) return
                if (st.isAtLeast(Lifecycle.State.STARTED)) {
                    val f = files[i++ % files.size]
                    cache.getOrPut(f) { BitmapFactory.decodeFile(f) }?.let { bmp ->
                        for (u in useCases) when (u) {
                            is Preview -> u.surfaceProvider?.onFrame(bmp)
                            is ImageAnalysis -> u.offer(bmp)
                        }
                    }
                }
                main.postDelayed(this, FRAME_MS)
            }
        }
        unbindAll(); tick = t; main.post(t)
        return Camera()
    }
}
