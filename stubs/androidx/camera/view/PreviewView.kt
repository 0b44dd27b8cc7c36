// Stand-in de CameraX: PreviewView muestra el fotograma actual de la cámara en una ImageView.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(ctx: Context) : FrameLayout(ctx) {
    enum class ScaleType { FILL_CENTER }
    enum class ImplementationMode { COMPATIBLE }

    private val img = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    init { addView(img, LayoutParams(-1, -1)) }

    var scaleType = ScaleType.FILL_CENTER
    var implementationMode = ImplementationMode.COMPATIBLE
    val surfaceProvider = Preview.SurfaceProvider { img.setImageBitmap(it) }
}
