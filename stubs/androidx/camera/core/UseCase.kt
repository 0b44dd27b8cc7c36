// Stand-in de CameraX: base de Preview e ImageAnalysis; Camera y CameraControl (zoom registrado).
package androidx.camera.core

abstract class UseCase

class CameraControl {
    @Volatile var zoomRatio = 1f
        private set
    fun setZoomRatio(ratio: Float) { zoomRatio = ratio }
}

class Camera(val cameraControl: CameraControl = CameraControl())
