/*
 * Arranque de la app para el README (no es un test de la suite: surefire solo lo corre con
 * -Dtest=Start). MainActivity bajo Robolectric, conectada por el bridge al stand-in del servidor
 * en 127.0.0.1; imprime lo que cargó la WebView.
 */
package com.mirezo.app

import android.os.Looper
import android.webkit.WebView
import java.net.URL
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() = GameServer().use { srv ->
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = (act.findViewById<android.view.View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as WebView
        val bridge = shadowOf(web).getJavascriptInterface("ZRAndroid") as MainActivity.Bridge
        bridge.post(JSONObject().put("cmd", "connect").put("server", srv.address).toString())
        shadowOf(Looper.getMainLooper()).idle()
        val url = shadowOf(web).lastLoadedUrl
        println("WebView cargó: $url")
        println(URL(url).readText().lineSequence().filter { "<button" in it || "<title>" in it }.joinToString("\n"))
    }
}
