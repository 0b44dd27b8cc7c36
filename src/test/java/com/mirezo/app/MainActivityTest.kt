/*
 * Robolectric tests for MainActivity, which hosts the web UI in a WebView. open() can store a
 * server under prefs "zr"/"server" and then builds the activity. post() calls the page's ZRAndroid
 * bridge with one JSON command and idles. url is the WebView's last loaded URL. The tests cover
 * which URL loads, the load watchdog, and what each bridge command starts or sends back through
 * lastToWeb.
 */
package com.mirezo.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.SoundPool
import android.net.Uri
import android.os.Vibrator
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var ctl: org.robolectric.android.controller.ActivityController<MainActivity>
    private lateinit var act: MainActivity
    private val web get() = act.content() as WebView

    private fun open(saved: String? = null): MainActivity {
        // commit() writes synchronously, so the saved server is in place before onCreate reads it.
        if (saved != null) app.getSharedPreferences("zr", Context.MODE_PRIVATE).edit().putString("server", saved).commit()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup(); act = ctl.get()
        shadowOf(act).clearNextStartedActivities()   // permisos pedidos al abrir
        return act
    }
    private fun post(vararg kv: Pair<String, Any>) {
        (shadowOf(web).getJavascriptInterface("ZRAndroid") as MainActivity.Bridge)
            .post(JSONObject().apply { kv.forEach { put(it.first, it.second) } }.toString())
        idle()
    }
    private val url get() = shadowOf(web).lastLoadedUrl

    /**
     * A bare host is loaded over https with /ui/ appended.
     */
    @Test fun opensTheUiOfTheSavedServer() {
        open("zona.example")
        assertEquals("https://zona.example/ui/", url)
    }

    @Test fun aSavedLanServerIsMigratedToTheDefault() {
        open("192.168.1.20:8080")
        assertEquals("http://${MainActivity.DEFAULT_SERVER}/ui/", url)
    }

    /**
     * Each load attempt gets 12 s. Retries follow after 1.5 s and then 3 s. When the third attempt
     * also times out, connect.html opens with the server and err=1.
     */
    @Test fun watchdogRetriesTwiceThenShowsTheConnectScreen() {
        open("zona.example")
        idleFor(12_000 + 1_500 + 12_000)
        assertEquals("https://zona.example/ui/", url)
        idleFor(3_000 + 12_000)
        assertEquals("file:///android_asset/connect.html?server=zona.example&err=1", url)
    }

    /**
     * onPageFinished cancels the watchdog: 60 s later the same URL is still loaded.
     */
    @Test fun aLoadedPageStopsTheWatchdog() {
        open("zona.example")
        shadowOf(web).webViewClient.onPageFinished(web, url)
        idleFor(60_000)
        assertEquals("https://zona.example/ui/", url)
    }

    @Test fun connectSavesTheServerAndAFailedLoadGoesStraightToConnect() {
        open("zona.example")
        // The server string is trimmed and saved. An address with a port loads over http.
        post("cmd" to "connect", "server" to " 127.0.0.1:8099 ")
        assertEquals("http://127.0.0.1:8099/ui/", url)
        assertEquals("127.0.0.1:8099", app.getSharedPreferences("zr", Context.MODE_PRIVATE).getString("server", ""))
        // After a connect command, one 12 s timeout goes straight to the connect screen with no
        // retries. The colon is encoded as %3A.
        idleFor(12_000)
        assertEquals("file:///android_asset/connect.html?server=127.0.0.1%3A8099&err=1", url)
        // changeServer opens the same connect screen but without err.
        post("cmd" to "changeServer")
        assertEquals("file:///android_asset/connect.html?server=127.0.0.1%3A8099", url)
    }

    @Test fun connectScreenAssetPostsConnect() {
        val html = app.assets.open("connect.html").bufferedReader().readText()
        assertTrue("ZRAndroid.post" in html && "cmd: 'connect'" in html && "err" in html)
    }

    /**
     * With CAMERA granted, startGame launches GameActivity for a result, passing the room, the
     * server and the settings as a JSON string. A later landscape change keeps the same activity
     * and does not reload the page.
     */
    @Test fun startGameOpensTheGameAndReportsItsClosing() {
        open("zona.example")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        post("cmd" to "startGame", "server" to "127.0.0.1:9", "token" to "tk", "room" to "r1",
            "settings" to JSONObject().put("volume", 50))
        val started = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(GameActivity::class.java.name, started.component?.className)
        assertEquals("r1", started.getStringExtra("room")); assertEquals("127.0.0.1:9", started.getStringExtra("server"))
        assertEquals("{\"volume\":50}", started.getStringExtra("settings"))
        // al volver de la partida horizontal, el lobby gira sin recrearse ni recargar la página
        ctl.configurationChange(Configuration(act.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = 780; screenHeightDp = 360 })
        assertSame(act, ctl.get()); assertEquals("https://zona.example/ui/", url); idle()
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("roomClosed", "Fin de sala"))
        // One main-looper task delivers the "roomClosed" text to the page. Further idling then
        // delivers the "gameClosed" event after it.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        assertEquals("Fin de sala", lastToWeb(web)?.optString("msg"))
        idle()
        assertEquals("gameClosed", lastToWeb(web)?.optString("kind"))
    }

    /**
     * Without the CAMERA permission nothing is started, and the page is still told "gameClosed".
     */
    @Test fun startGameWithoutCameraDoesNotStartAndTellsTheWeb() {
        open("zona.example")
        post("cmd" to "startGame", "room" to "r1")
        assertNull(shadowOf(act).nextStartedActivityForResult)
        assertEquals("gameClosed", lastToWeb(web)?.optString("kind"))
    }

    /**
     * "medium" vibrates once for 18 ms. "error" uses the pattern 0, 40, 60, 40.
     */
    @Test fun hapticsVibrate() {
        open("zona.example")
        val vib = shadowOf(app.getSystemService(Vibrator::class.java))
        post("cmd" to "haptic", "kind" to "medium")
        assertEquals(18L, vib.milliseconds)
        post("cmd" to "haptic", "kind" to "error")
        assertEquals(listOf(0L, 40L, 60L, 40L), vib.pattern.toList())
    }

    /**
     * The clip is read from sfx_<name>.wav in the cache directory. A name containing "../" and the
     * unknown "nada" play nothing. "ui_click" plays at the given v of 0.5.
     */
    @Test fun sfxPlaysTheNamedClipAndIgnoresBadNames() {
        open("zona.example")
        val pool = shadowOf(act.field<Feedback>("fx").field<SoundPool>("pool"))
        val click = File(app.cacheDir, "sfx_ui_click.wav").path
        post("cmd" to "sfx", "name" to "../ui_click")
        post("cmd" to "sfx", "name" to "nada")
        assertFalse(pool.wasPathPlayed(click))
        post("cmd" to "sfx", "name" to "ui_click", "v" to 0.5)
        assertEquals(0.5f, pool.getPathPlaybacks(click).single().leftVolume, 0.001f)
    }

    /**
     * A javascript: URL starts nothing. An https URL starts ACTION_VIEW with that exact Uri.
     */
    @Test fun openUrlOnlyForAllowedSchemes() {
        open("zona.example")
        post("cmd" to "openUrl", "url" to "javascript:alert(1)")
        assertNull(shadowOf(act).nextStartedActivity)
        post("cmd" to "openUrl", "url" to "https://zona.example/ayuda")
        val i = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals(Uri.parse("https://zona.example/ayuda"), i.data)
    }

    /**
     * crosshairRoom puts the crosshair inside the "settings" extra. The crosshair returned in the
     * result is forwarded to the page.
     */
    @Test fun markersAndCrosshairRoomOpenTheirScreens() {
        open("zona.example")
        post("cmd" to "markers")
        assertEquals(MarkersActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        post("cmd" to "crosshairRoom", "crosshair" to JSONObject().put("shape", "dot"))
        val i = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals("dot", GameSettings.parse(i.getStringExtra("settings")).crossShape)
        shadowOf(act).receiveResult(i, Activity.RESULT_OK, Intent().putExtra("crosshair", "{\"shape\":\"circle\"}"))
        idle()
        assertEquals("circle", lastToWeb(web)?.getJSONObject("crosshair")?.optString("shape"))
    }

    /**
     * Back is passed to the page as "back" and does not finish the activity. Pause and resume
     * reach the page as appPause and appResume. The file chooser opens ACTION_GET_CONTENT and
     * hands the picked Uri to the callback. After changeServer, back finishes the activity.
     */
    @Test fun backPauseResumeAndFileChooser() {
        open("zona.example")
        act.onBackPressedDispatcher.onBackPressed(); idle()
        assertEquals("back", lastToWeb(web)?.optString("kind"))
        assertFalse(act.isFinishing)
        ctl.pause(); idle()
        assertEquals("appPause", lastToWeb(web)?.optString("kind"))
        ctl.resume(); idle()
        assertEquals("appResume", lastToWeb(web)?.optString("kind"))

        var got: Array<Uri>? = null
        shadowOf(web).webChromeClient.onShowFileChooser(web, { got = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN; override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false; override fun getTitle() = null
            override fun getFilenameHint() = null; override fun createIntent() = Intent() })
        val pick = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://img/1")))
        assertEquals(Uri.parse("content://img/1"), got?.single())

        post("cmd" to "changeServer")
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(act.isFinishing)
    }
}
