// Ayudas de los tests: bucle principal, campos privados, árbol de vistas y mensajes a la web.
package com.mirezo.app

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

fun idle() = shadowOf(Looper.getMainLooper()).idle()
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

fun Activity.content(): View = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
fun View.all(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)
inline fun <reified T : View> Activity.views(): List<T> = content().all().filterIsInstance<T>()

fun View.touch(action: Int, x: Float = width / 2f, y: Float = height / 2f) =
    dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
fun View.tap(x: Float = width / 2f, y: Float = height / 2f) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y) }

/** Último mensaje que la app mandó a la web (window.ZR.onNative). */
fun lastToWeb(web: WebView): JSONObject? = shadowOf(web).lastEvaluatedJavascript
    ?.substringAfter("onNative(")?.removeSuffix(")")?.let { JSONObject(JSONArray("[$it]").getString(0)) }

/** Fotograma 640×480 gris con marcadores ArUco 4x4_50 (como los imprime MarkersActivity) en una
 *  fila centrada; devuelve la ruta del PNG. */
fun markerFrame(vararg ids: Int, side: Int = 120, cy: Int = 240): String {
    org.opencv.android.OpenCVLoader.initLocal()
    val img = org.opencv.core.Mat(480, 640, org.opencv.core.CvType.CV_8UC3, org.opencv.core.Scalar(128.0, 128.0, 128.0))
    val dict = org.opencv.objdetect.Objdetect.getPredefinedDictionary(org.opencv.objdetect.Objdetect.DICT_4X4_50)
    ids.forEachIndexed { i, id ->
        val m = org.opencv.core.Mat(); org.opencv.objdetect.Objdetect.generateImageMarker(dict, id, side, m, 1)
        val x = (640 - ids.size * (side + 80) + 80) / 2 + i * (side + 80); val y = cy - side / 2
        img.submat(y - 20, y + side + 20, x - 20, x + side + 20).setTo(org.opencv.core.Scalar(255.0, 255.0, 255.0))
        org.opencv.imgproc.Imgproc.cvtColor(m, img.submat(y, y + side, x, x + side), org.opencv.imgproc.Imgproc.COLOR_GRAY2BGR)
    }
    val f = java.io.File.createTempFile("frame", ".png"); f.deleteOnExit()
    org.opencv.imgcodecs.Imgcodecs.imwrite(f.path, img)
    return f.path
}

/** Espera (hilos reales: red, cámara) procesando el bucle principal hasta que se cumpla. */
fun waitFor(what: String = "condición", ms: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) { idle(); if (cond()) return; check(System.currentTimeMillis() < end) { "no llegó: $what" }; Thread.sleep(10) }
}

/** Como la app: el lobby pide startGame a MainActivity, que abre la partida contra [srv]. */
fun joinGame(srv: stubs.GameServer, room: String = "demo"): org.robolectric.android.controller.ActivityController<GameActivity> {
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
    val main = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
    (shadowOf(main.content() as WebView).getJavascriptInterface("ZRAndroid") as MainActivity.Bridge).post(JSONObject()
        .put("cmd", "startGame").put("server", srv.address).put("token", "tk").put("room", room).toString())
    idle()
    val ctl = org.robolectric.Robolectric.buildActivity(GameActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()
    waitFor("carga") { ctl.get().hud.weapon != null && ctl.get().hud.reserve > 0 }
    return ctl
}
val GameActivity.hud get() = field<HudState>("hud")
fun GameActivity.button(icon: String) = views<ControlButton>().single { it.field<String>("icon") == icon }
fun stubs.GameServer.sent(t: String) = received.filter { it.optString("t") == t }

/** Textos que dibuja la vista en un lienzo (modo de gráficos por defecto). */
fun drawnTexts(v: View): List<String> {
    val c = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888))
    v.draw(c)
    val sc = shadowOf(c)
    return List(sc.textHistoryCount) { sc.getDrawnTextEvent(it).text }
}
