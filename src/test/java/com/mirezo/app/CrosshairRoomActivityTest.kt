/*
 * Robolectric tests for CrosshairRoomActivity. Each test opens the activity with a settings JSON
 * extra, operates its widgets, and checks the activity's HudState and the JSON that reached
 * MainActivity.webSink. Widgets are found by type, by simple class name or by their visible label.
 * The sink and the camera-frames system property are process-wide, so tearDown clears both after
 * every test.
 */
package com.mirezo.app

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.camera.view.PreviewView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrosshairRoomActivityTest {
    /**
     * Collects each JSONObject the activity hands to MainActivity.webSink. JUnit builds a new test
     * object for every test method, so the list always starts empty.
     */
    private val sent = ArrayList<JSONObject>()

    private fun open(settings: String = "{}"): CrosshairRoomActivity {
        // CAMERA is granted before the activity is built, so the permission is already held when
        // it is created and resumed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        // The sink is set before setup() so that anything the activity sends while being created
        // is also captured.
        MainActivity.webSink = { sent.add(it) }
        return Robolectric.buildActivity(CrosshairRoomActivity::class.java,
            android.content.Intent().putExtra("settings", settings)).setup().get()
    }
    /**
     * webSink is static. Leaving it set would send later tests' messages into this list. Clearing
     * the property lets the next open() start without stub frames, which the first GONE check in
     * cameraBackdropOnlyWhenTheCameraBinds depends on.
     */
    @After fun tearDown() { MainActivity.webSink = null; System.clearProperty("mirezo.camera.frames") }

    private fun CrosshairRoomActivity.hud() = field<HudState>("hud")
    /**
     * Matching on simple class name avoids referencing ShapeButton or Swatch directly. The indices
     * used below depend on the order in which those views appear in the layout.
     */
    private fun CrosshairRoomActivity.byClass(n: String) = content().all().filter { it.javaClass.simpleName == n }
    private fun CrosshairRoomActivity.text(t: String) = views<TextView>().single { it.text == t }
    private fun CrosshairRoomActivity.fire() = views<ControlButton>().single { it.label == "FUEGO" }

    /**
     * All four edits happen at once. The web hears nothing after 300 ms of idle time but exactly
     * one merged crosshair after 400 ms. The sent object parsed back through GameSettings.from
     * must equal the in-memory settings.
     */
    @Test fun editsRedrawAndReachTheWebAfterTheLastOne() {
        val a = open("""{"crosshair":{"shape":"dot","size":150}}""")
        assertEquals("dot", a.hud().settings.crossShape)
        a.byClass("ShapeButton")[3].performClick()            // círculo
        // The assertions below pin progress 20 to a size of 70 and progress 3 to a thickness of 4.
        a.views<SeekBar>()[0].progress = 20                    // tamaño 70 %
        a.views<SeekBar>()[1].progress = 3                     // grosor 4
        a.byClass("Swatch")[2].performClick()                  // rojo
        idleFor(300)
        assertTrue(sent.isEmpty())
        idleFor(100)
        val c = sent.single().getJSONObject("crosshair")
        assertEquals("circle", c.getString("shape")); assertEquals(70, c.getInt("size"))
        assertEquals(4, c.getInt("thickness")); assertEquals("#FF3B30", c.getString("color"))
        assertEquals(a.hud().settings, GameSettings.from(JSONObject().put("crosshair", c)))
        a.text("RESTABLECER").performClick()
        // RESTABLECER restores the whole default GameSettings, not just the crosshair fields.
        assertEquals(GameSettings(), a.hud().settings)
    }

    /**
     * The save button is followed by back. The activity must finish with RESULT_OK and the chevron
     * crosshair in the result extra. Even after 1 s the sink stays empty, so the result intent
     * carries the change, not the web.
     */
    @Test fun saveAndExitReturnsTheCrosshairOnceByButtonOrBack() {
        val a = open("""{"crosshair":{"shape":"chevron"}}""")
        a.text("GUARDAR Y SALIR").performClick()
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("chevron", JSONObject(shadowOf(a).resultIntent.getStringExtra("crosshair")!!).getString("shape"))
        idleFor(1000)
        assertTrue(sent.isEmpty())
    }

    @Test fun autoFireSpendsTheMagazineAndReloadsWhenEmpty() {
        val a = open(); val hud = a.hud()
        // ACTION_DOWN fires the first round immediately: the magazine reads 29 before any idle
        // time, and recoil, tracers and sparks are already present.
        a.fire().touch(MotionEvent.ACTION_DOWN)
        assertEquals(29, hud.mag)
        assertTrue(hud.tracers.isNotEmpty() && hud.sparks.isNotEmpty() && hud.recoilY > 0f)
        // At 720 rpm one round leaves every 60000/720 ≈ 83 ms, so 3 s is more than enough to empty
        // all 30.
        idleFor(3000)                                           // 720 rpm: 30 balas en 2.5 s
        assertEquals(0, hud.mag)
        a.fire().touch(MotionEvent.ACTION_UP)
        // The fire button is released with an empty magazine. After 1.6 s it is full again without
        // any tap on a reload control.
        idleFor(1600)
        assertEquals(30, hud.mag)
    }

    /**
     * The ammo button cycles through five labels: three clicks reach POSTA (slug), a fourth gives
     * an 8-pellet load, and a fifth returns to NORMAL. In this mode, holding fire for 2 s spends
     * one round and a separate tap spends one more.
     */
    @Test fun semiFiresOncePerPressAndAmmoModesCycle() {
        val a = open(); val hud = a.hud()
        val ammo = a.text("MUNICIÓN: NORMAL")
        repeat(3) { ammo.performClick() }
        idleFor(1000)                                           // reloj de arranque > un intervalo
        assertEquals("MUNICIÓN: POSTA", ammo.text); assertEquals("slug", hud.weapon!!.ammo)
        a.fire().touch(MotionEvent.ACTION_DOWN); idleFor(2000)
        assertEquals(7, hud.mag)
        a.fire().touch(MotionEvent.ACTION_UP); a.fire().tap()
        assertEquals(6, hud.mag)
        ammo.performClick()
        assertEquals(8, hud.weapon!!.pellets)
        // The 700 ms wait lets the fire interval pass so the tap shoots. Clearing tracers first
        // makes the count cover only this shot's eight pellets.
        idleFor(700); hud.tracers.clear(); a.fire().tap()
        assertEquals(8, hud.tracers.count { it.pellet })
        ammo.performClick()
        assertEquals("MUNICIÓN: NORMAL", ammo.text)
    }

    /**
     * Without the frames property no camera binds and the PreviewView stays GONE. With
     * markerFrame(1) set, 100 ms later it is VISIBLE and its first child ImageView holds a
     * drawable.
     */
    @Test fun cameraBackdropOnlyWhenTheCameraBinds() {
        assertEquals(View.GONE, open().views<PreviewView>().single().visibility)
        System.setProperty("mirezo.camera.frames", markerFrame(1))
        val pv = open().views<PreviewView>().single()
        idleFor(100)
        assertEquals(View.VISIBLE, pv.visibility)
        assertTrue((pv.getChildAt(0) as android.widget.ImageView).drawable != null)
    }
}
