/*
 * Robolectric tests of GameActivity's walkie-talkie, offline practice range and English HUD texts.
 * The walkie tests script microphone input through ShadowAudioRecord and capture playback through
 * ShadowAudioTrack. They check what reaches the GameServer (voice, voiceEnd) and the HUD's
 * transmitting flag and talker list. The range tests join with an empty room, which gives practice
 * mode with no server traffic. They steer the phone with rotation-vector events built by
 * rotation() and read targets, hits and streaks from PracticeView's private Practice.
 */
package com.mirezo.app

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioTrack
import android.util.Base64
import android.view.MotionEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSensor
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class VoiceRangeTest {
    private val srv = GameServer()
    private lateinit var ctl: ActivityController<GameActivity>
    private val act get() = ctl.get()
    private val hud get() = act.hud
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The audio source is cleared so this test's fake microphone does not carry over into later
     * tests.
     */
    @After fun tearDown() { if (::ctl.isInitialized) ctl.destroy(); srv.close(); ShadowAudioRecord.clearSource() }

    @Test fun walkieSendsVoiceUntilReleasedAndPlaysIncomingVoice() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                // Each read takes 20 ms and fills the buffer with the pattern i % 7. This keeps a
                // capture in progress long enough for press and release to fall within one read.
                Thread.sleep(20); for (i in off until off + size) b[i] = (i % 7).toByte(); return size
            }
        })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ctl = joinGame(srv)
        val walkie = act.button("walkie")
        walkie.touch(MotionEvent.ACTION_DOWN)
        assertTrue(hud.transmitting)
        // The test needs at least two chunks, plus the server's voiceTalkers echo naming "Tú".
        waitFor("voz") { srv.sent("voice").size >= 2 && hud.voiceTalkers == listOf("Tú") }
        // Each voice message carries Base64 PCM that decodes to exactly Walkie.CHUNK bytes.
        assertEquals(Walkie.CHUNK, Base64.decode(srv.sent("voice")[0].getString("pcm"), Base64.DEFAULT).size)
        walkie.touch(MotionEvent.ACTION_UP)
        assertFalse(hud.transmitting)
        waitFor("fin de voz") { srv.sent("voiceEnd").size == 1 && hud.voiceTalkers.isEmpty() }
        // soltar y pulsar otra vez dentro de una lectura: la primera captura acaba al soltar
        walkie.touch(MotionEvent.ACTION_DOWN); walkie.touch(MotionEvent.ACTION_UP); walkie.touch(MotionEvent.ACTION_DOWN)
        // The fast DOWN, UP, DOWN must still end the first capture, giving the second voiceEnd.
        // The third touch keeps transmitting until the UP below sends the third.
        waitFor("fin de la primera") { srv.sent("voiceEnd").size == 2 }
        walkie.touch(MotionEvent.ACTION_UP)
        waitFor("fin de la segunda") { srv.sent("voiceEnd").size == 3 }

        val played = CopyOnWriteArrayList<ByteArray>()
        // The list is a CopyOnWriteArrayList because the listener may add buffers from the
        // playback thread while waitFor reads the list.
        val l = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, b: ByteArray, _ -> played.add(b) }
        ShadowAudioTrack.addAudioDataListener(l)
        // 640 patterned bytes are sent with NO_WRAP Base64. played.single() then requires one
        // write holding exactly these bytes.
        val pcm = ByteArray(640) { (it * 3).toByte() }
        srv.push(JSONObject().put("t", "voice").put("from", "Bot Uno").put("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP)))
        srv.push(JSONObject().put("t", "voiceTalkers").put("names", JSONArray().put("Bot Uno")))
        waitFor("reproducida") { played.isNotEmpty() && hud.voiceTalkers == listOf("Bot Uno") }
        ShadowAudioTrack.removeAudioDataListener(l)
        assertArrayEquals(pcm, played.single())

        walkie.touch(MotionEvent.ACTION_DOWN)
        // A voiceDenied during transmission must show its text, stop transmitting and send a
        // fourth voiceEnd.
        srv.push(JSONObject().put("t", "voiceDenied").put("msg", "Canal ocupado"))
        waitFor("denegada") { hud.bigMsg == "Canal ocupado" }
        assertFalse(hud.transmitting)
        waitFor("corta") { srv.sent("voiceEnd").size == 4 }
    }

    @Test fun walkieWithoutMicrophoneAsksAndDoesNotTransmit() {
        ctl = joinGame(srv)
        // Queued intents are cleared so that the next one found is the permission request
        // triggered by the touch.
        shadowOf(act).clearNextStartedActivities()
        act.button("walkie").touch(MotionEvent.ACTION_DOWN)
        assertFalse(hud.transmitting)
        // Robolectric records a runtime permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(act).nextStartedActivityForResult.intent.action)
        // After 500 ms with the permission missing, no voice message may have been sent.
        idleFor(500); assertTrue(srv.sent("voice").isEmpty())
    }

    /** Móvil en horizontal mirando al rumbo [deg] (desde el norte), inclinado [pitch] grados. */
    private fun rotation(deg: Double, pitch: Double): FloatArray {
        // Hamilton product of two quaternions stored as (x, y, z, w).
        fun mul(a: DoubleArray, b: DoubleArray) = doubleArrayOf(   // (x, y, z, w)
            a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1], a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
            a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3], a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2])
        // Half angles, as quaternions need. The heading is negated so that a positive deg turns
        // clockwise from north about z.
        val h = Math.toRadians(-deg) / 2; val p = Math.toRadians(pitch) / 2
        // Heading about z, then pitch about x, then the fixed landscape quaternion. For deg = 0
        // and pitch = 0, the result is (0.5, -0.5, 0.5, 0.5).
        val q = mul(mul(doubleArrayOf(0.0, 0.0, sin(h), cos(h)), doubleArrayOf(sin(p), 0.0, 0.0, cos(p))), doubleArrayOf(0.5, -0.5, 0.5, 0.5))
        // The fifth value of a rotation-vector event is its heading accuracy, set to 0 here.
        return floatArrayOf(q[0].toFloat(), q[1].toFloat(), q[2].toFloat(), q[3].toFloat(), 0f)
    }

    @Test fun rangeShowsTargetsOnceRotatedAndScoresHitsAndMisses() {
        val sm = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        ctl = joinGame(srv, room = "")
        // The empty room gives practice and range mode, alive at once, with nothing sent to the
        // server.
        assertTrue(hud.practice && hud.range); assertEquals("alive", hud.state); assertTrue(srv.received.isEmpty())
        val pv = act.views<PracticeView>().single()
        val pr = pv.field<Practice>("pr")
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888))
        fun frame() { pv.draw(canvas); idleFor(16) }            // un fotograma de la pantalla
        // After one draw and a cleared flag, the view must invalidate itself within 20 ms even
        // with no sensor data. No targets exist yet.
        pv.draw(canvas); shadowOf(pv).clearWasInvalidated(); idleFor(20)
        assertTrue("pide el siguiente fotograma sin rotación", shadowOf(pv).wasInvalidated())
        assertTrue(pr.targets.isEmpty())

        fun face(deg: Double, pitch: Double) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!).setValues(rotation(deg, pitch)).build())
            frame()
        }
        face(0.0, 0.0)
        // Each poll draws 30 frames of 16 ms. The wait lasts until a non-plate target with span
        // 0.0 exists.
        waitFor("blancos") { repeat(30) { frame() }; pr.targets.any { it.kind != Practice.Kind.PLATE && it.span == 0.0 } }
        val t = pr.targets.first { it.kind != Practice.Kind.PLATE && it.span == 0.0 }
        // Bearing atan2(x, y) treats t.x as the east offset and t.y as the north offset. Pitch is
        // the elevation from pr.phoneH up to height 1.22 over the horizontal distance.
        face(Math.toDegrees(atan2(t.x, t.y)), Math.toDegrees(atan2(-pr.phoneH + 1.22, hypot(t.x, t.y))))
        var pulls = 0
        // Up to 25 shots, with 25 frames between them, stopping at the first hit. Every pull must
        // count as exactly one shot.
        while (pr.hits == 0 && pulls < 25) { act.button("fire").tap(); pulls++; repeat(25) { frame() } }
        assertTrue(pr.hits > 0 && pr.points > 0 && pr.streak > 0); assertEquals(pulls, pr.shots)

        // The same bearing with the pitch raised to 35° misses. The streak resets and shots grows
        // by one.
        face(Math.toDegrees(atan2(t.x, t.y)), 35.0)
        act.button("fire").tap()
        assertEquals(0, pr.streak); assertEquals(pulls + 1, pr.shots)
    }

    @Test fun anEnglishLocaleTranslatesTheHudAndRangeTexts() {
        val sm = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        ctl = joinGame(srv, room = "")
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!).setValues(rotation(0.0, 0.0)).build())
        // The English dictionary arrives asynchronously from the server's /ui/i18n/en.json, so the
        // test waits until a key translates.
        waitFor("diccionario") { I18n.t("NO JUGADOR") == "NOT A PLAYER" }
        assertTrue("PRACTICE MODE · offline" in drawnTexts(act.views<HudView>().single()))
        val range = drawnTexts(act.views<PracticeView>().single())
        assertTrue(range.toString(), "PRACTICE · POINTS 0" in range && "HITS 0/0 (0 %) · STREAK 0 · BEST 0 · HEAD 0" in range)
        // The name before " · " stays as it is, and only "ENEMIGO" is translated.
        assertEquals("Bot Uno · ENEMY", I18n.t("Bot Uno · ENEMIGO"))
        // After load(..., "es"), the Spanish key must come back unchanged, because this server
        // answers 404 for any path other than en.json.
        I18n.load(srv.address, "es")
        assertEquals("NO JUGADOR", I18n.t("NO JUGADOR"))
    }
}
