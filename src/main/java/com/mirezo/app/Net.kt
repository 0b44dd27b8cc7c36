/*
 * Keeps one WebSocket to url open through OkHttp. It sends hello on every open and reconnects
 * after any close or failure, with a delay that doubles from 500 ms up to 5 s. Each connect()
 * attempt takes a new generation number, and callbacks from a socket whose number is no longer
 * current are ignored, so one loss schedules only one reconnect. Pong replies are consumed here.
 * Construction only starts the ping loop: the caller must call connect(), and close() ends
 * everything.
 */
package com.mirezo.app

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Conexión WebSocket al servidor. Reconecta sola con espera creciente.
 * El primer mensaje ([hello]) se envía en onOpen.
 *
 * Dos vías de entrada de mensajes:
 *  · [onMsg]: se entrega en el hilo principal; si lanza una excepción, se
 *    registra y no afecta a los mensajes siguientes.
 *  · [fast]: para los mensajes de voz (salvo "voiceDenied"), se llama antes
 *    en el hilo del socket. Devuelve true si el mensaje ya se atendió.
 */
class Net(
    private val url: String,
    private val hello: JSONObject,
    private val onMsg: (JSONObject) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    private val client = OkHttpClient.Builder()
        .pingInterval(5, TimeUnit.SECONDS).connectTimeout(5, TimeUnit.SECONDS).build()
    private var ws: WebSocket? = null
    @Volatile private var closed = false
    @Volatile var connected = false
        private set
    @Volatile var fast: ((JSONObject) -> Boolean)? = null
    private val main = Handler(Looper.getMainLooper())
    private var retryMs = 500L
    @Volatile private var gen = 0 // generación: identifica UNA conexión concreta
    // Latencia y desfase de reloj con el servidor, medidos con ping/pong.
    var rttMs = -1L
        private set
    var clockOffsetMs = 0L
        private set

    /**
     * Runs on the main looper every 2 s, starting 1 s after construction. It sends a ping stamped
     * with local time only while connected, and it reposts itself until closed is set.
     */
    private val pinger = object : Runnable {
        override fun run() {
            if (closed) return
            if (connected) send(JSONObject().put("t", "ping").put("c", System.currentTimeMillis()))
            main.postDelayed(this, 2000)
        }
    }

    init { main.postDelayed(pinger, 1000) }

    fun connect() {
        if (closed) return
        onStatus("Conectando…")
        val myGen = ++gen // esta conexión: si responde después, ya no vale
        ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, resp: Response) {
                // A socket opened for a superseded attempt is closed at once, so it never sends
                // hello or marks this object connected.
                if (myGen != gen) { ws.close(1000, null); return } // sesión vieja
                // hello goes out before connected is set, so a send() from another thread cannot
                // reach the server ahead of it. A successful open also resets the backoff.
                ws.send(hello.toString()); connected = true; retryMs = 500
                main.post { onStatus("Conectado") }
            }
            override fun onMessage(ws: WebSocket, text: String) {
                // Un mensaje que no es JSON válido se descarta.
                val m = try { JSONObject(text) } catch (_: Exception) { return }
                if (m.optString("t") == "pong") {
                    val now = System.currentTimeMillis()
                    rttMs = now - m.optLong("c")
                    // Treats s as the server clock at the midpoint of the round trip. With c 1000,
                    // arrival 1100 and s 5080, rttMs is 100 and clockOffsetMs is 5080 − 1050 =
                    // 4030.
                    clockOffsetMs = m.optLong("s") - (m.optLong("c") + rttMs / 2)
                    return
                }
                val f = fast
                // voiceDenied always goes to onMsg. Other voice messages skip onMsg only when fast
                // returns true.
                if (f != null && m.optString("t").startsWith("voice") &&
                    m.optString("t") != "voiceDenied" && f(m)) return
                main.post {
                    try { onMsg(m) } catch (e: Exception) {
                        Log.w("ZR", "mensaje ${m.optString("t")}: $e")
                    }
                }
            }
            override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null) }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) = lost(myGen)
            override fun onFailure(ws: WebSocket, t: Throwable, resp: Response?) = lost(myGen)
        })
    }

    // Solo reintenta SI esta conexión es la vigente: el cierre de un socket
    // viejo no lanza una conexión extra.
    @Synchronized private fun lost(myGen: Int) {
        // Incrementing gen here also makes any later callback from the same socket, such as
        // onFailure after onClosed, return at once.
        if (myGen != gen) return
        gen++; ws = null; connected = false
        if (closed) return
        main.post { onStatus("Sin conexión · reintentando") }
        // The current delay is used before it doubles, so retries wait 500, 1000, 2000, 4000 and
        // then 5000 ms each.
        main.postDelayed({ connect() }, retryMs); retryMs = (retryMs * 2).coerceAtMost(5000)
    }

    /**
     * Envía un mensaje JSON. Devuelve `true` si se encoló de verdad en la
     * conexión activa.
     */
    fun send(o: JSONObject): Boolean {
        if (!connected) return false
        val socket = ws ?: return false
        return socket.send(o.toString())
    }
    fun close(leave: Boolean = false) {
        // Setting closed first stops the pinger, connect() and lost() from scheduling more work.
        // Removing all callbacks also drops pending status and message posts.
        closed = true
        try { if (leave) ws?.send(JSONObject().put("t", "leave").toString()) } catch (_: Exception) {}
        ws?.close(1000, "bye")
        main.removeCallbacksAndMessages(null)
    }
}
