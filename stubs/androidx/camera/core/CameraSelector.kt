// Stand-in de CameraX (no está en los registros): solo lo que llaman las actividades.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
