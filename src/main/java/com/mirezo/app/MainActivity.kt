package com.mirezo.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * La app muestra la interfaz web (/ui) del servidor dentro de la WebView.
 *
 *  - Arranca en DEFAULT_SERVER y recuerda el último servidor elegido en la pantalla de conexión.
 *  - Bridge limitado (`ZRAndroid`): partida nativa, sfx, vibración.
 */
class MainActivity : ComponentActivity() {

    companion object {
        const val DEFAULT_SERVER = "203.0.113.10:80"
        const val FALLBACK_SERVER = "203.0.113.10:80"

        /** scheme según host (https si es un dominio real). */
        fun secure(s: String) = !s.substringBefore('/').let { ":" in it || it.any(Char::isLetter).not() || isLan(it) }
        fun httpBase(s: String) = (if (secure(s)) "https://" else "http://") + s
        fun wsBase(s: String) = (if (secure(s)) "wss://" else "ws://") + s

        // Referencia estática para recibir onNative desde otras pantallas sin acoplar.
        var webSink: ((JSONObject) -> Unit)? = null

        /** ¿Es el servidor viejo "por defecto"? → se migra al actual. */
        fun isOfficialOld(s: String) =
            s == "203.0.113.10:8080" || s == "203.0.113.10:80" || s == "203.0.113.10"

        fun isLan(s: String): Boolean {
            val h = s.substringBefore(':')
            if (h.startsWith("192.168.") || h.startsWith("10.") || h == "localhost" || h.startsWith("127.")) return true
            if (h.startsWith("172.")) h.split('.').getOrNull(1)?.toIntOrNull()?.let { return it in 16..31 }
            return false
        }
    }

    private lateinit var web: WebView
    private lateinit var fx: Feedback
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var server = ""          // servidor guardado
    private var active = ""          // servidor del /ui realmente cargado

    // Watchdog de carga del /ui para NO quedarnos colgados cuando falla la carga
    // (la WebView a veces devuelve un error transitorio y hay que recargar).
    private var uiPending = false   // mientras true, esperamos a que cargue el /ui
    private var uiSeq = 0            // contador de ronda: un watchdog viejo no dispara tras un reload
    private var uiTries = 0

    private val perms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        fileCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
        fileCallback = null
    }

    /** La partida nativa se cerró (volver / sala cerrada). */
    private val gameLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val room = res.data?.getStringExtra("roomClosed")
        if (room != null) toWeb(JSONObject().put("kind", "roomClosed").put("msg", room))
        toWeb(JSONObject().put("kind", "gameClosed"))
    }

    /** El editor de mira volvió con la config nueva → se la devolvemos a la web. */
    private val crosshairLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        res.data?.getStringExtra("crosshair")?.let { c ->
            try { toWeb(JSONObject().put("kind", "crosshairSaved").put("crosshair", JSONObject(c))) } catch (_: Exception) {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()
        fx = Feedback(this)

        // Pedimos los permisos de entrada una sola vez (visor, ubicación).
        val need = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (need.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED })
            perms.launch(need)

        web = WebView(this)
        web.setBackgroundColor(Color.rgb(7, 9, 12))
        web.overScrollMode = WebView.OVER_SCROLL_NEVER
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Caché por defecto (NO LOAD_NO_CACHE forzado).
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            textZoom = 100
        }
        web.addJavascriptInterface(Bridge(), "ZRAndroid")
        web.webChromeClient = object : WebChromeClient() {
            // Permite el <input type=file> de la web (sólo imágenes).
            override fun onShowFileChooser(wv: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                fileCallback?.onReceiveValue(null); fileCallback = cb; pickImage.launch("image/*"); return true
            }
        }
        web.webViewClient = object : WebViewClient() {
            // Errores de red → reintento o pantalla de conexión en vez de
            // quedarte colgado.
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                if (req.isForMainFrame && uiPending) { uiPending = false; uiFailed() }
            }
            override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) { h.cancel(); if (uiPending) { uiPending = false; uiFailed() } }
            override fun onPageFinished(v: WebView, url: String) { if (url.startsWith("http")) uiPending = false }
            // onPageCommitVisible dispara cuando ya se pintó el 1º contenido real → apagá
            // el watchdog YA y reiniciá los reintentos.
            override fun onPageCommitVisible(v: WebView, url: String) { if (url.startsWith("http")) { uiPending = false; uiTries = 0 } }
            // NO saques al navegador: sólo el propio servidor activo (y file://) se
            // queda en la WebView; el resto se bloquea.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                if (u.scheme == "file") return false
                val https = u.scheme == "https"
                val origin = if (https && (u.port <= 0 || u.port == 443)) "${u.host}"
                    else "${u.host}:${if (u.port > 0) u.port else 80}"
                return (u.scheme != "http" && !https) || (origin != active && (https || origin.removeSuffix(":80") != active))
            }
        }
        setContentView(web)

        // Atrás en la web → se lo avisamos al front, NO cierra la app.
        // Sólo en la pantalla de conexión (file://) el botón de atrás cierra la app.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val onGame = web.url?.let { it.startsWith("http") } ?: false
                if (onGame) toWeb(JSONObject().put("kind", "back"))
                else finish()
            }
        })

        webSink = { o -> toWeb(o) }

        // Servidor: el guardado, migrado del viejo por defecto al actual.
        server = getSharedPreferences("zr", MODE_PRIVATE).getString("server", "") ?: ""
        if (server.isEmpty() || isOfficialOld(server) || isLan(server)) server = DEFAULT_SERVER
        if (server.isEmpty()) showConnect(false) else loadUi()
    }

    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideSystemUi() }

    private fun loadUi(target: String = server) {
        active = target; uiPending = true; val seq = ++uiSeq
        web.loadUrl("${httpBase(target)}/ui/")
        // Red de seguridad: si NADA cargó en ~12s (8s con el servidor por defecto),
        // reintentá o mostrá la pantalla de conexión.
        web.postDelayed({ if (uiPending && seq == uiSeq) { uiPending = false; web.stopLoading(); uiFailed() } }, if (target == FALLBACK_SERVER) 8000 else 12000)
    }

    /** La red no respondió: reintentá la carga o mostrá conectar. */
    private fun uiFailed() {
        if (uiTries < 2) {
            uiTries++
            val tgt = if (active == FALLBACK_SERVER) FALLBACK_SERVER else active
            web.postDelayed({ loadUi(tgt) }, 1500L * uiTries)
        } else { uiTries = 0; showConnect(true) }
    }

    private fun showConnect(error: Boolean) {
        val cur = server.ifEmpty { DEFAULT_SERVER }
        web.loadUrl("file:///android_asset/connect.html?server=${Uri.encode(cur)}${if (error) "&err=1" else ""}")
    }
    private fun toWeb(o: JSONObject) = web.post {
        web.evaluateJavascript("window.ZR && window.ZR.onNative(${JSONObject.quote(o.toString())})", null)
    }

    private fun handle(m: JSONObject) {
        when (m.optString("cmd")) {
            "startGame" -> {
                // Sin cámara no hay visor → no arrancamos (y avisamos al lobby para reabrirlo).
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    perms.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION))
                    toWeb(JSONObject().put("kind", "gameClosed")); return
                }
                gameLauncher.launch(
                    Intent(this, GameActivity::class.java)
                        .putExtra("server", m.optString("server", server))
                        .putExtra("token", m.optString("token"))
                        .putExtra("room", m.optString("room"))
                        .putExtra("settings", m.optJSONObject("settings")?.toString() ?: ""))
            }
            "haptic" -> when (m.optString("kind")) {
                "light"   -> fx.vibrate(8, 70)
                "medium"  -> fx.vibrate(18, 140)
                "success" -> fx.pattern(longArrayOf(0, 20, 60, 30))
                "error"   -> fx.pattern(longArrayOf(0, 40, 60, 40))
            }
            // Abre una URL http(s)/mailto/market en una app del sistema.
            "openUrl" -> {
                val url = m.optString("url")
                if (Regex("^(https?|mailto|market):.{1,600}$").matches(url)) try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) { Log.w("ZR", "openUrl: $e") }
            }
            // Editor de mira nativo → vuelve la config a la web.
            "crosshairRoom" -> crosshairLauncher.launch(Intent(this, CrosshairRoomActivity::class.java).putExtra("settings", m.toString()))
            // Sonidos nativos por nombre.
            "sfx" -> {
                val name = m.optString("name")
                if (Regex("^[a-z0-9_]{1,40}$").matches(name))
                    fx.play(name, m.optDouble("v", 0.60).toFloat())
            }
            // Editor de marcadores nativo.
            "markers" -> startActivity(Intent(this, MarkersActivity::class.java))
            // El front pide conectar a otro servidor (pantalla de conexión) → lo
            // guardamos y recargamos la UI desde él.
            "connect" -> {
                uiTries = 2
                server = m.optString("server").trim()
                getSharedPreferences("zr", MODE_PRIVATE).edit().putString("server", server).apply()
                loadUi()
            }
            // Pedir cambio de servidor → pantalla de conexión.
            "changeServer" -> showConnect(false)
        }
    }

    // Al ir a background / volver, se le avisa a la web.
    override fun onPause() { super.onPause(); if (::web.isInitialized) toWeb(JSONObject().put("kind", "appPause")) }
    override fun onResume() { super.onResume(); if (::web.isInitialized) toWeb(JSONObject().put("kind", "appResume")) }

    override fun onDestroy() { super.onDestroy(); webSink = null; fx.release(); web.destroy() }

    inner class Bridge {
        @JavascriptInterface fun caps() = "sfx"
        @JavascriptInterface fun post(json: String) {
            val m = try { JSONObject(json) } catch (e: Exception) { return }
            runOnUiThread { handle(m) }
        }
    }
}
