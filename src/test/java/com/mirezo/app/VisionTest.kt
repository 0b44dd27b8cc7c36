/*
 * Robolectric tests of marker and GPS identification in GameActivity. Each test puts a generated
 * ArUco PNG in the system property named by ProcessCameraProvider.FRAMES, then joins a game with
 * joinGame. It then polls hud.frame, hud.aim, hud.state and the messages the GameServer received.
 * In this server, markers 1 and 2 belong to the bots, 40 is the base, and 5 and 7 belong to no
 * one. The last test identifies people by position and heading instead.
 */
package com.mirezo.app

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class VisionTest {
    /**
     * srv is a var so that the GPS test can swap in a "phones" server before play(). tearDown
     * closes whichever instance is current.
     */
    private var srv = GameServer()
    private lateinit var ctl: ActivityController<GameActivity>
    private val act get() = ctl.get()
    private val hud get() = act.hud

    /**
     * The activity is destroyed only if a test got as far as creating it. The frame property is
     * cleared so the next test does not reuse the PNG.
     */
    @After fun tearDown() { if (::ctl.isInitialized) ctl.destroy(); srv.close(); System.clearProperty(ProcessCameraProvider.FRAMES) }

    private fun play(frame: String) {
        System.setProperty(ProcessCameraProvider.FRAMES, frame)
        ctl = joinGame(srv)
    }
    /**
     * Each poll advances the main looper 70 ms so frames keep being processed. The result is the
     * first matching person in the latest frame, and waitFor fails after its default 5 s.
     */
    private fun persons(cond: (Person) -> Boolean): Person {
        waitFor("persona") { idleFor(70); hud.frame?.persons?.any(cond) == true }
        return hud.frame!!.persons.first(cond)
    }

    @Test fun aBotMarkerIdentifiesItAndShotsCarryItUntilTheKill() {
        play(markerFrame(1))
        srv.enter(); waitFor("vivo") { hud.state == "alive" }
        val p = persons { it.pid == 2 }
        assertTrue(p.confirmed); assertEquals("A", p.evidence); assertEquals(1, p.marker)
        assertEquals(2, hud.aim?.person?.pid); assertEquals("torso", hud.aim?.zone)
        act.button("fire").tap()
        waitFor("disparo") { srv.sent("shot").isNotEmpty() }
        val shot = srv.sent("shot")[0]
        assertEquals(2, shot.getInt("pid")); assertEquals("torso", shot.getString("zone")); assertEquals("A", shot.getString("ev"))
        // The expected distance is 0.20 × 320 / tan 33° / 120 ≈ 98.5 / 120 ≈ 0.82, with a
        // tolerance of 0.02. Here 120 is markerFrame's default marker side.
        assertEquals(1, shot.getInt("marker")); assertEquals(0.20 * 320 / Math.tan(Math.toRadians(33.0)) / 120, shot.getDouble("dist"), 0.02)
        // Kind 1 is a non-lethal hit. 34 is the M4 damage per torso hit, the weapon given at
        // hello.
        waitFor("impacto") { hud.hitMarks.any { it.kind == 1 && it.dmg == 34 } }
        // Two more shots make three torso hits, 3 × 34 = 102 ≥ 100 hp. The third hit (kind 2)
        // kills Bot Uno.
        repeat(2) { idleFor(100); act.button("fire").tap() }
        waitFor("baja") { hud.killfeed.any { it.first == "Tú  ›  Bot Uno" } }
        assertEquals(2, hud.killFx.single().pid)
        assertTrue(hud.hitMarks.any { it.kind == 2 })
    }

    @Test fun aMarkerNoPlayerWearsIsNotAPlayerAndAimZonesFollowTheBox() {
        // A 60 px marker centred at y = 320 sits below the 640×480 frame centre. The expected zone
        // there is head, whereas the centred 120 px marker in the first test gives torso.
        play(markerFrame(7, side = 60, cy = 320))
        val p = persons { it.marker == 7 }
        assertTrue(p.notPlayer); assertNull(p.pid)
        assertEquals("head", hud.aim?.zone)
    }

    @Test fun whilePendingTheBaseMarkerEntersCombatOncePerSecond() {
        play(markerFrame(40))
        // No srv.enter() call here. The state can only turn alive through the client sending base
        // id 40, which the server answers by entering combat.
        waitFor("base") { idleFor(70); hud.state == "alive" }
        // single() fails if the base was reported more than once before the state turned alive.
        assertEquals(40, srv.sent("base").single().getInt("id"))
        assertTrue(hud.frame!!.persons.isEmpty())
    }

    @Test fun anEmptyFrameLeavesNoBrackets() {
        // With no ids, markerFrame() returns a plain grey frame.
        play(markerFrame())
        waitFor("fotograma") { idleFor(70); hud.frame != null }
        assertTrue(hud.frame!!.persons.isEmpty() && hud.frame!!.markers.isEmpty()); assertNull(hud.aim)
    }

    @Test fun withPhonesGpsAndHeadingNameThePersonOrNoPlayer() {
        // With ident "phones", both rivals are non-bots, and the first pos message puts the player
        // in combat.
        srv = GameServer(ident = "phones")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val sm = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        play(markerFrame(5))
        // móvil en vertical mirando al norte; tú en (40.0, -3.0)
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!).setValues(floatArrayOf(0.7071f, 0f, 0f, 0.7071f, 0f)).build())
        fun fix() = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.0; longitude = -3.0; accuracy = 3f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        idleFor(500); fix()                                    // reloj de arranque > el intervalo de avisos
        waitFor("pos") { srv.sent("pos").isNotEmpty() && hud.state == "alive" }
        // This is degrees of longitude per metre at latitude 40°: 111320 × cos 40° ≈ 85,280 m per
        // degree, so east ≈ 1.17e-5°. Rivals 60 m and 50 m due east are 90° off a north heading,
        // so neither can be the person seen.
        val east = 1 / (111320.0 * Math.cos(Math.toRadians(40.0)))
        srv.place(2, 40.0, -3.0 + 60 * east); srv.place(3, 40.0, -3.0 + 50 * east)
        waitFor("rivales") { hud.byId[2]?.lat != null && hud.byId[3]?.lat != null }
        assertTrue(persons { it.marker == 5 && it.notPlayer }.pid == null)
        // 1/111320° of latitude is about 1 m due north, straight ahead. After a fresh fix, the
        // person must be named as pid 2.
        srv.place(2, 40.0 + 1 / 111320.0, -3.0); fix()
        assertEquals(2, persons { it.pid != null }.pid)
    }
}
