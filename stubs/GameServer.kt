/*
 * Stand-in del servidor de juego (no es el servidor real): un MockWebServer en 127.0.0.1 que sirve
 * una página de lobby mínima en /ui/ cuyos botones llaman a ZRAndroid.post(...).
 */
package stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class GameServer(port: Int = 0) : AutoCloseable {
    private val http = MockWebServer()

    init {
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
                "/ui/" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(LOBBY)
                else -> MockResponse().setResponseCode(404)
            }
        }
        http.start(InetAddress.getByName("127.0.0.1"), port)
    }

    /** "127.0.0.1:puerto", tal como lo guarda la app. */
    val address get() = "127.0.0.1:${http.port}"

    override fun close() = http.shutdown()

    companion object {
        private val LOBBY = """<!doctype html>
<html><head><meta charset="utf-8"><title>Lobby</title></head>
<body style="background:#07090c;color:#fff;font-family:sans-serif">
<h1>Lobby</h1>
<script>
function post(o) { ZRAndroid.post(JSON.stringify(o)); }
window.ZR = { onNative: function (m) { document.getElementById('log').textContent += m + '\n'; } };
</script>
<button onclick="post({cmd:'startGame', server:location.host, token:'t1', room:'demo', settings:{}})">Jugar</button>
<button onclick="post({cmd:'crosshairRoom', crosshair:{}})">Mira</button>
<button onclick="post({cmd:'markers'})">Marcadores</button>
<button onclick="post({cmd:'changeServer'})">Cambiar servidor</button>
<pre id="log"></pre>
</body></html>
"""
    }
}
