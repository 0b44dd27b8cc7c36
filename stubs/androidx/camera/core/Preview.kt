// Stand-in de CameraX: Preview entrega cada fotograma (Bitmap) a su SurfaceProvider.
package androidx.camera.core

import android.graphics.Bitmap

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider { fun onFrame(frame: Bitmap) }
    class Builder { fun build() = Preview() }

    @Volatile var surfaceProvider: SurfaceProvider? = null
        private set
    fun setSurfaceProvider(p: SurfaceProvider?) { surfaceProvider = p }
}
