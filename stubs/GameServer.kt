/*
 * Stand-in del servidor de juego (no es el servidor real): un MockWebServer en 127.0.0.1.
 *  · GET /ui/: un lobby mínimo cuyos botones llaman a ZRAndroid.post(...).
 *  · GET /ui/i18n/en.json: unas cadenas del HUD en inglés.
 *  · /ws: una sala tdm. Tú (equipo A, base 40) y dos bots del equipo B con los marcadores 1 y 2.
 *    hello -> state + players + loadout + ammo; ping -> pong; un disparo a un bot le quita el daño del
 *    arma (doble en la cabeza) -> hitResult y, a 0 de vida, kill + players + state; switch, class,
 *    item, flash y base actualizan y contestan; voice se reenvía como voiceTalkers; un state por
 *    segundo; al llegar a scoreLimit, end y unos segundos después closing.
 *    Con ident "phones" la identidad va por GPS: los dos rivales llevan móvil (bot false, posición
 *    puesta con `place` y renovada cada segundo) y tu primera posición te hace entrar en combate.
 * `received` guarda lo que mandó el cliente; `push` le manda cualquier mensaje.
 */
package stubs

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class GameServer(port: Int = 0, private val scoreLimit: Int = 5, private val closeAfterMs: Long = 3000,
                 private val ident: String = "markers") : AutoCloseable {
    private val http = MockWebServer()
    private val clients = CopyOnWriteArrayList<WebSocket>()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    val received = CopyOnWriteArrayList<JSONObject>()

    private class P(val id: Int, val name: String, val team: String, val marker: Int, val bot: Boolean) {
        var alive = true; var state = "alive"; var hp = 100; var armor = 0
        var kills = 0; var deaths = 0; var score = 0; var connected = true
        var lat: Double? = null; var lon: Double? = null; var acc = 50.0; var fixAt = 0L
    }
    private val me = P(1, "Tú", "A", 0, false).apply { alive = false; state = "pending"; connected = false }
    private val players = listOf(me, P(2, "Bot Uno", "B", 1, ident == "markers"), P(3, "Bot Dos", "B", 2, ident == "markers"))
    private val rivals = players.drop(1)
    private var teamA = 0; private var teamB = 0
    private var timeLeftMs = 10 * 60_000L
    private var ended = false
    private val items = mutableMapOf("bandage" to 2, "injector" to 1, "plate" to 1)

    private val m4 = w("m4", "M4", "ar", 34, 720, "auto", 30, 2.0, "holo")
    private val awp = w("awp", "AWP", "sniper", 90, 40, "bolt", 5, 3.0, "sniper").put("zoom", 4.0).put("sway", 0.6).put("sound", "sg1")
    private val p9 = w("p9", "P9", "pistol", 25, 300, "semi", 12, 1.5, "notch")
    private val classes = listOf(
        JSONObject().put("slot", 0).put("name", "Asalto").put("weapon", "M4").put("cls", "ar").put("weaponId", "m4")
            .put("fire", "auto").put("attachments", JSONArray().put("Holográfico")).put("secondary", "P9").put("armor", "Chaleco ligero"),
        JSONObject().put("slot", 1).put("name", "Tirador").put("weapon", "AWP").put("cls", "sniper").put("weaponId", "awp")
            .put("fire", "bolt").put("attachments", JSONArray()).put("secondary", "P9").put("note", "Un disparo, una baja"))
    private val primaries = listOf(m4, awp)
    private var current = 0; private var pending = -1; private var active = 0
    private val ammoGiven = HashSet<String>()

    private fun w(id: String, name: String, cls: String, dmg: Int, rpm: Int, mode: String, mag: Int, reload: Double, sight: String) =
        JSONObject().put("id", id).put("name", name).put("cls", cls).put("dmg", dmg).put("rpm", rpm).put("mode", mode)
            .put("mag", mag).put("reload", reload).put("sight", sight).put("sound", "ar1")

    init {
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
                "/ui/" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(LOBBY)
                "/ui/i18n/en.json" -> MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(EN)
                "/ws" -> MockResponse().withWebSocketUpgrade(Room())
                else -> MockResponse().setResponseCode(404)
            }
        }
        http.start(InetAddress.getByName("127.0.0.1"), port)
        timer.scheduleAtFixedRate({ synchronized(this) {
            if (!ended && clients.isNotEmpty()) {
                timeLeftMs = (timeLeftMs - 1000).coerceAtLeast(0); broadcast(state())
                if (rivals.any { it.lat != null }) { rivals.forEach { if (it.lat != null) it.fixAt = System.currentTimeMillis() }; broadcast(playersMsg()) }
            }
        } }, 1, 1, TimeUnit.SECONDS)
    }

    /** "127.0.0.1:puerto", tal como lo guarda la app. */
    val address get() = "127.0.0.1:${http.port}"

    /** Manda un mensaje a los clientes conectados. */
    fun push(o: JSONObject) = broadcast(o)

    /** Posición GPS de un rival (modo "phones"), con precisión de 5 m. */
    @Synchronized fun place(id: Int, lat: Double, lon: Double) {
        players.first { it.id == id }.apply { this.lat = lat; this.lon = lon; acc = 5.0; fixAt = System.currentTimeMillis() }
        broadcast(playersMsg())
    }

    /** Entrar en combate, como al escanear la base. */
    @Synchronized fun enter() { me.alive = true; me.state = "alive"; me.hp = 100; broadcast(state()); broadcast(playersMsg()) }

    override fun close() { timer.shutdownNow(); clients.forEach { it.close(1001, null) }; http.shutdown() }

    private fun broadcast(o: JSONObject) { val s = o.toString(); clients.forEach { it.send(s) } }

    private fun state() = JSONObject().put("t", "state").put("myId", me.id).put("myTeam", me.team).put("mode", "tdm")
        .put("ident", ident).put("base", 40).put("scoreLimit", scoreLimit).put("state", me.state).put("hp", me.hp)
        .put("armor", me.armor).put("maxArmor", 50).put("timeLeftMs", timeLeftMs).put("warmup", false)
        .put("respawnInMs", 0).put("teamA", teamA).put("teamB", teamB).put("gungame", false).put("range", false)
        .put("items", JSONObject(items as Map<*, *>))

    private fun playersMsg() = JSONObject().put("t", "players").put("players", JSONArray(players.map { p ->
        JSONObject().put("id", p.id).put("name", p.name).put("team", p.team).put("marker", p.marker).put("bot", p.bot)
            .put("alive", p.alive).put("state", p.state).put("hp", p.hp).put("armor", p.armor).put("kills", p.kills)
            .put("deaths", p.deaths).put("assists", 0).put("score", p.score).put("connected", p.connected)
            .put("lat", p.lat).put("lon", p.lon).put("acc", p.acc).put("fixAt", p.fixAt)
    }))

    private fun loadout() = JSONObject().put("t", "loadout").put("weapon", primaries[current]).put("secondary", p9)
        .put("active", active).put("classes", JSONArray(classes)).put("current", current).put("pending", pending)

    /** Carga y, la primera vez que un arma queda activa, su reserva (tres cargadores). */
    private fun sendLoadout(ws: WebSocket?) {
        val l = loadout(); if (ws != null) ws.send(l.toString()) else broadcast(l)
        val act = if (active == 1) p9 else primaries[current]
        if (ammoGiven.add(act.getString("id"))) {
            val a = JSONObject().put("t", "ammo").put("reserve", act.getInt("mag") * 3)
            if (ws != null) ws.send(a.toString()) else broadcast(a)
        }
    }

    private inner class Room : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { clients.add(webSocket) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { clients.remove(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { clients.remove(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = try { JSONObject(text) } catch (_: Exception) { return }
            received.add(m)
            synchronized(this@GameServer) { handle(webSocket, m) }
        }
    }

    private fun handle(ws: WebSocket, m: JSONObject) {
        when (m.optString("t")) {
            "hello" -> { me.connected = true; ws.send(state().toString()); ws.send(playersMsg().toString()); sendLoadout(ws) }
            "ping" -> ws.send(JSONObject().put("t", "pong").put("c", m.optLong("c")).put("s", System.currentTimeMillis()).toString())
            "shot" -> shot(ws, m)
            "switch" -> { active = m.optInt("slot").coerceIn(0, 1); sendLoadout(ws) }
            "class" -> {
                val slot = m.optInt("slot").coerceIn(0, classes.size - 1)
                // abatido o sin entrar: se aplica ya; si no, al reaparecer
                if (me.state != "alive") { current = slot; pending = -1; active = 0 } else pending = slot
                sendLoadout(ws)
            }
            "item" -> {
                val k = m.optString("kind"); val n = items[k] ?: return
                if (n <= 0) { ws.send(JSONObject().put("t", "msg").put("text", "No te quedan").put("ms", 1500).toString()); return }
                items[k] = n - 1
                when (k) { "bandage" -> me.hp = (me.hp + 30).coerceAtMost(100); "plate" -> me.armor = 50 }
                ws.send(JSONObject().put("t", "item").put("kind", k).toString()); ws.send(state().toString())
            }
            "flash" -> rivals.firstOrNull { it.id == m.optInt("pid", -1) }?.let {
                ws.send(JSONObject().put("t", "msg").put("text", "¡${it.name} deslumbrado!").put("color", "#FFF4AA").put("ms", 1500).toString())
            }
            "base" -> if (m.optInt("id") == 40 && me.state != "alive") {
                if (pending >= 0) { current = pending; pending = -1; active = 0; sendLoadout(ws) }
                enter()
            }
            "pos" -> {
                me.lat = m.optDouble("lat"); me.lon = m.optDouble("lon"); me.acc = m.optDouble("acc", 50.0); me.fixAt = System.currentTimeMillis()
                if (ident == "phones" && me.state == "pending") enter()
            }
            "voice" -> broadcast(JSONObject().put("t", "voiceTalkers").put("names", JSONArray().put(me.name)))
            "voiceEnd" -> broadcast(JSONObject().put("t", "voiceTalkers").put("names", JSONArray()))
            "leave" -> { me.connected = false; ws.close(1000, "bye") }
        }
    }

    private fun shot(ws: WebSocket, m: JSONObject) {
        val bot = rivals.firstOrNull { it.id == m.optInt("pid", -1) } ?: return
        val id = m.optString("id"); val head = m.optString("zone") == "head"
        if (ended || !bot.alive || me.state != "alive") { ws.send(hit(id, 3, 0, head)); return }
        val weapon = (listOf(p9) + primaries).firstOrNull { it.getString("id") == m.optString("w") } ?: return
        val dmg = weapon.getInt("dmg") * (if (head) 2 else 1)
        bot.hp = (bot.hp - dmg).coerceAtLeast(0)
        ws.send(hit(id, if (bot.hp == 0) 2 else 1, dmg, head))
        if (bot.hp > 0) return
        bot.alive = false; bot.state = "down"; bot.deaths++; me.kills++; me.score += 100; teamA++
        broadcast(JSONObject().put("t", "kill").put("killer", me.name).put("victim", bot.name).put("victimId", bot.id)
            .put("team", me.team).put("style", "burst").put("c1", "#FF8A00").put("c2", "#FFD400"))
        broadcast(playersMsg()); broadcast(state())
        if (teamA >= scoreLimit) {
            ended = true
            broadcast(JSONObject().put("t", "end").put("title", "VICTORIA").put("win", true)
                .put("lines", JSONArray().put("Equipo A $teamA - $teamB Equipo B").put("${me.name}: ${me.kills} bajas")))
            timer.schedule({ broadcast(JSONObject().put("t", "closing").put("msg", "La partida ha terminado")) }, closeAfterMs, TimeUnit.MILLISECONDS)
        } else timer.schedule({ synchronized(this) {
            bot.alive = true; bot.state = "alive"; bot.hp = 100; broadcast(playersMsg())
        } }, 5, TimeUnit.SECONDS)
    }

    private fun hit(id: String, kind: Int, dmg: Int, head: Boolean) =
        JSONObject().put("t", "hitResult").put("id", id).put("kind", kind).put("dmg", dmg).put("head", head).toString()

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
        private val EN = """{
  "ABATIDO": "DOWN",
  "ALIADO": "ALLY",
  "ENEMIGO": "ENEMY",
  "SIN ENTRAR": "NOT IN",
  "CEGADO": "BLINDED",
  "ENTRA EN COMBATE": "ENTER COMBAT",
  "BUSCANDO GPS": "SEARCHING GPS",
  "META {0}": "GOAL {0}",
  "MODO PRÁCTICA · sin conexión": "PRACTICE MODE · offline",
  "NO IDENTIFICADO": "UNIDENTIFIED",
  "NO JUGADOR": "NOT A PLAYER",
  "RECARGANDO": "RELOADING",
  "SALA CERRADA": "ROOM CLOSED",
  "Volviendo al menú…": "Back to the menu…",
  "TRANSMITIENDO": "TRANSMITTING",
  "VIDA BAJA · PONTE A CUBIERTO": "LOW HEALTH · TAKE COVER",
  "GPS sin señal": "No GPS signal",
  "PRÁCTICA · PUNTOS {0}": "PRACTICE · POINTS {0}",
  "ACIERTOS {0}/{1} ({2} %) · RACHA {3} · MEJOR {4} · CABEZA {5}": "HITS {0}/{1} ({2} %) · STREAK {3} · BEST {4} · HEAD {5}"
}"""
    }
}
