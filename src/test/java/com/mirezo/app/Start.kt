/*
 * Arranque de la app para el README (no es un test de la suite: surefire solo lo corre con
 * -Dtest=Start). MainActivity bajo Robolectric, conectada por el bridge al stand-in del servidor
 * en 127.0.0.1; imprime lo que cargó la WebView. Con -Dstart.room=<sala> pulsa además "Jugar"
 * (startGame) y muestra el HUD de la partida; con -Dstart.png=<ruta> (y
 * -Drobolectric.graphicsMode=NATIVE) guarda una captura de la pantalla.
 */
package com.mirezo.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import java.io.FileOutputStream
import java.net.URL
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w780dp-h360dp-land")   // un móvil en horizontal, como se juega
class Start {
    @Test fun start() { GameServer().use { srv ->
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = act.content() as WebView
        val bridge = shadowOf(web).getJavascriptInterface("ZRAndroid") as MainActivity.Bridge
        bridge.post(JSONObject().put("cmd", "connect").put("server", srv.address).toString())
        idle()
        val url = shadowOf(web).lastLoadedUrl
        println("WebView cargó: $url")
        println(URL(url).readText().lineSequence().filter { "<button" in it || "<title>" in it }.joinToString("\n"))

        val room = System.getProperty("start.room") ?: return@use
        // El jugador acepta el permiso de cámara y pulsa "Jugar" en el lobby.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        bridge.post(JSONObject().put("cmd", "startGame").put("server", srv.address).put("token", "t1")
            .put("room", room).put("settings", JSONObject()).toString())
        idle()
        val game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(act).nextStartedActivityForResult.intent).setup().get()
        val hud = game.field<HudState>("hud")
        waitFor("carga") { hud.weapon != null && hud.reserve > 0 }
        srv.enter()
        waitFor("en combate") { hud.state == "alive" }
        idleFor(1000)
        if (room.isEmpty()) println("HUD: campo de tiro sin conexión (práctica ${hud.practice}) · cargador ${hud.mag} / ${hud.reserve}" +
            " · blancos: ${game.views<PracticeView>().size} vista, aparecen al girar el móvil")
        else println("HUD: ${hud.status} · ${hud.mode} ${hud.teamA}-${hud.teamB} (meta ${hud.scoreLimit}) · reloj " +
            "%d:%02d".format(hud.timeLeftMs / 60000, hud.timeLeftMs / 1000 % 60) + " · estado ${hud.state}")
        if (room.isNotEmpty()) println("     vida ${hud.hp} · blindaje ${hud.armor}/${hud.maxArmor} · ${hud.weapon?.name} ${hud.mag} / ${hud.reserve}")
        if (room.isNotEmpty()) println("     jugadores: " + hud.players.joinToString { "${it.name} (${it.team}, nº ${it.marker})" })
        System.getProperty("start.png")?.let { path ->
            val v = game.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b)); FileOutputStream(path).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura: $path")
        }
    } }
}
