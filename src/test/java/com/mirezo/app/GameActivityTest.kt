/*
 * Robolectric tests for GameActivity against a stub GameServer built with scoreLimit 2 and
 * closeAfterMs 300. join() opens the game through joinGame and keeps the controller so tearDown
 * can destroy it. srv.sent(type) lists what the activity sent, and srv.push delivers a server
 * message. Assertions read the activity's HudState, its buttons and the WeaponBar. waitFor repeats
 * its check until it holds, and idleFor lets clock-driven work such as reloads, fire intervals and
 * timers run.
 */
package com.mirezo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private val srv = GameServer(scoreLimit = 2, closeAfterMs = 300)
    private lateinit var ctl: ActivityController<GameActivity>
    /**
     * These getters re-read the controller on every access, so they always point at the current
     * activity and its views.
     */
    private val act get() = ctl.get()
    private val hud get() = act.hud
    private val bar get() = act.views<WeaponBar>().single()

    /**
     * The isInitialized check is needed because boardOrdersByLevelThenKillsOrTeamThenScore never
     * calls join, so ctl is never assigned there.
     */
    @After fun tearDown() { if (::ctl.isInitialized) ctl.destroy(); srv.close() }

    private fun join() = joinGame(srv).also { ctl = it }.get()
    /**
     * The player starts in state "pending". The server's enter makes it "alive", which firing
     * requires.
     */
    private fun alive() { srv.enter(); waitFor("vivo") { hud.state == "alive" } }

    /**
     * The hello message carries the token, the room and Rules.APP_VER. The HUD then fills from the
     * server's reply: player id 1, three players, the M4 with 30/90, and a secondary p9. After
     * srv.close(), pingMs drops to -1 and the status text starting with "Sin conexión" is drawn on
     * the HudView.
     */
    @Test fun joinsTheRoomAndShowsItsState() {
        join()
        val hello = srv.sent("hello").single()
        assertEquals("tk", hello.getString("token")); assertEquals("demo", hello.getString("room"))
        assertEquals(Rules.APP_VER, hello.getString("ver"))
        assertEquals(1, hud.myId); assertEquals(40, hud.base); assertEquals("pending", hud.state)
        assertEquals("Bot Uno", hud.byMarker[1]?.name); assertEquals(3, hud.players.size)
        assertEquals("M4", hud.weapon!!.name); assertEquals(30, hud.mag); assertEquals(90, hud.reserve)
        assertTrue(bar.hasSec); assertEquals("p9", bar.sec.id)
        assertEquals(View.VISIBLE, act.button("class").visibility); assertEquals("×2", act.button("bandage").label)
        assertTrue(hud.connected)
        idleFor(1100)
        assertTrue(drawnTexts(bar).containsAll(listOf("30", "/ 90")))
        // Idling 16 ms on each check lets timed work, such as the ping round-trip, advance between
        // checks.
        waitFor("pong") { idleFor(16); hud.pingMs >= 0 }
        // sin servidor, el HUD enseña el estado de Net en lugar del último ping
        srv.close()
        waitFor("sin conexión") { idleFor(16); hud.status.startsWith("Sin conexión") }
        assertEquals(-1L, hud.pingMs); assertTrue(drawnTexts(act.views<HudView>().single()).any { it.startsWith(hud.status) })
    }

    @Test fun firingNeedsToBeAliveSpendsTheMagazineAndReloadsFromReserve() {
        join(); idleFor(1000)
        // A tap while still pending neither spends a round nor sends a shot.
        act.button("fire").tap()
        assertEquals(30, hud.mag); assertTrue(srv.sent("shot").isEmpty())
        alive()
        act.button("fire").touch(MotionEvent.ACTION_DOWN); idleFor(20); act.button("fire").touch(MotionEvent.ACTION_UP)
        assertEquals(29, hud.mag)
        assertTrue(hud.muzzleFlashUntil > SystemClock.uptimeMillis() - 100 && hud.tracers.isNotEmpty() && hud.sparks.isNotEmpty())
        waitFor("disparo") { srv.sent("shot").size == 1 }
        // The shot names the weapon as "m4" and carries no pid field.
        assertEquals("m4", srv.sent("shot")[0].getString("w")); assertFalse(srv.sent("shot")[0].has("pid"))
        srv.push(JSONObject().put("t", "ammo").put("reserve", 3).put("note", "+3"))
        waitFor("munición") { hud.reserve == 3 }
        assertEquals("+3", hud.ammoNote)
        act.button("reload").tap()
        idleFor(2100)
        // One round was spent, so the reload takes 1 from the pushed reserve of 3: the magazine is
        // 30 again and the reserve is 2. The weapon bar's primary slot mirrors both numbers.
        assertEquals(30, hud.mag); assertEquals(2, hud.reserve)
        assertEquals(30, bar.pri.mag); assertEquals(2, bar.pri.reserve)
        // recarga a medias y cambio de arma: la pistola dispara ya y no se rellena con la recarga del fusil
        repeat(4) { act.button("fire").tap(); idleFor(150) }
        act.button("reload").tap()
        bar.tap(bar.width * 0.75f)
        waitFor("pistola") { hud.weapon?.id == "p9" && hud.reserve == 36 }
        idleFor(300); act.button("fire").tap(); idleFor(2100)
        // Two seconds after one pistol shot, the pistol is still at 11/36 and the rifle at 26. The
        // interrupted rifle reload added rounds to neither weapon.
        assertEquals(11, hud.mag); assertEquals(36, hud.reserve); assertEquals(26, bar.pri.mag)
    }

    @Test fun weaponBarSwitchesAndClassPickerSendsAClass() {
        join()
        // A tap at 75 % of the bar's width selects slot 1, the secondary. A tap at 25 % selects
        // slot 0, and the rifle's reserve of 90 returns.
        bar.tap(bar.width * 0.75f)
        waitFor("pistola") { hud.weapon?.id == "p9" && hud.reserve == 36 }
        assertEquals(1, srv.sent("switch").single().getInt("slot"))
        assertEquals(12, hud.mag); assertEquals(36, hud.reserve); assertEquals(1, bar.active)
        bar.tap(bar.width * 0.25f)
        waitFor("fusil") { hud.weapon?.id == "m4" }
        assertEquals(90, hud.reserve)

        act.button("class").tap(); idleFor(20)
        val picker = act.views<ClassPicker>().single()
        assertEquals(View.VISIBLE, picker.visibility)
        // The picker is drawn once onto a bitmap before the tap.
        picker.draw(Canvas(Bitmap.createBitmap(picker.width, picker.height, Bitmap.Config.ARGB_8888)))
        // A tap at 75 % of the picker's width chooses slot 1. The picker hides at once, the server
        // answers with the awp, and picker.current becomes 1.
        picker.tap(picker.width * 0.75f, picker.height * 0.5f)
        assertEquals(View.GONE, picker.visibility)
        waitFor("clase") { hud.weapon?.id == "awp" }
        assertEquals(1, srv.sent("class").single().getInt("slot")); assertEquals(1, picker.current)
    }

    /**
     * The board button toggles showBoard. A bandage lowers its label count from ×2 to ×1. The
     * injector sets adrenalineUntil in the future. The flashlight sends one flash message, and
     * item messages arrive in the order they were used.
     */
    @Test fun boardItemsAndFlash() {
        join()
        act.button("board").tap(); assertTrue(hud.showBoard)
        act.button("bandage").tap()
        waitFor("venda") { act.button("bandage").label == "×1" }
        act.button("injector").tap()
        waitFor("adrenalina") { hud.adrenalineUntil > SystemClock.uptimeMillis() }
        act.button("flash").tap()
        waitFor("linterna") { srv.sent("flash").size == 1 }
        assertEquals(listOf("bandage", "injector"), srv.sent("item").map { it.getString("kind") })
    }

    /**
     * Seven messages are pushed, and the test waits only for the last one ("end"), so every
     * earlier check depends on the messages being handled in order.
     */
    @Test fun serverMessagesShowOnTheHud() {
        join()
        fun push(t: String, vararg kv: Pair<String, Any>) = srv.push(JSONObject().put("t", t).apply { kv.forEach { put(it.first, it.second) } })
        push("hurt", "dmg" to 20, "plate" to true)
        push("killed", "by" to "Bot Uno", "cls" to "Tirador", "weapon" to "AWP", "weaponId" to "awp")
        push("kill", "killer" to "Bot Dos", "victim" to "Tú", "victimId" to 1, "team" to "B")
        push("msg", "text" to "¡Cuidado!", "color" to "#FF0000", "ms" to 1000)
        push("flashed", "by" to "Bot Uno", "ms" to 800)
        push("state", "gungame" to true, "ggLevel" to 3, "ggTotal" to 8, "ggNext" to JSONObject.NULL, "state" to "down", "respawnInMs" to 5000)
        push("end", "title" to "DERROTA", "win" to false, "lines" to JSONArray().put("A 1 - 2 B"))
        waitFor("fin") { hud.endTitle == "DERROTA" }
        val now = SystemClock.uptimeMillis()
        // With plate true the hit sets plateFlashUntil, while damageFlashUntil stays in the past.
        assertTrue(hud.plateFlashUntil > now); assertTrue(hud.damageFlashUntil < now)
        assertEquals("Bot Uno", hud.killedBy); assertEquals("awp", hud.killedByWeaponId)
        // A killfeed entry is shown as killer, "  ›  ", victim, and this one is coloured
        // HudView.ENEMY.
        assertEquals("Bot Dos  ›  Tú", hud.killfeed.last().first); assertEquals(HudView.ENEMY, hud.killfeed.last().second)
        assertEquals("¡Cuidado!", hud.bigMsg); assertEquals(0xFFFF0000.toInt(), hud.bigMsgColor)
        // "flashed" with ms 800 blinds the player for exactly 800 ms, measured from blindAt. A
        // JSON null for ggNext becomes a Kotlin null.
        assertEquals(800L, hud.blindUntil - hud.blindAt); assertEquals("Bot Uno", hud.flashHitName)
        assertTrue(hud.gungame); assertEquals(3, hud.ggLevel); assertNull(hud.ggNext); assertEquals("down", hud.state)
        assertEquals(listOf("A 1 - 2 B"), hud.endLines)
        assertTrue("controles ocultos bajo el fin", listOf(act.button("fire"), act.button("bandage"), bar).none { it.isShown })
        // The end screen hides the fire, bandage and weapon-bar controls. respawnInMs 5000 counts
        // down, reading about 4000 one second later.
        idleFor(1000); assertTrue(hud.respawnInMs in 3900..4100)
    }

    /**
     * After "closing" the activity is still open at 2.4 s and finishing by 2.6 s. Its result puts
     * the server's message under "roomClosed".
     */
    @Test fun closingReturnsToTheLobbyWithTheMessage() {
        join()
        srv.push(JSONObject().put("t", "closing").put("msg", "Sala cerrada por el árbitro"))
        waitFor("cierre") { hud.closingMsg != null }
        idleFor(2400); assertFalse(act.isFinishing)
        idleFor(200)
        assertTrue(act.isFinishing)
        assertEquals("Sala cerrada por el árbitro", shadowOf(act).resultIntent.getStringExtra("roomClosed"))
    }

    /**
     * Pressing back while the closing screen is up finishes at once and still passes the message
     * back under "roomClosed".
     */
    @Test fun leavingOnTheClosingScreenStillReportsTheClosing() {
        join()
        srv.push(JSONObject().put("t", "closing").put("msg", "Sala cerrada"))
        waitFor("cierre") { hud.closingMsg != null }
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(act.isFinishing)
        assertEquals("Sala cerrada", shadowOf(act).resultIntent.getStringExtra("roomClosed"))
    }

    /**
     * Exit finishes the activity immediately. The "leave" message only needs to reach the server
     * afterwards.
     */
    @Test fun exitLeavesTheRoom() {
        join()
        act.button("exit").tap()
        assertTrue(act.isFinishing)
        waitFor("leave") { srv.sent("leave").isNotEmpty() }
    }

    /**
     * Game-level order: p3 (gg 4) comes first, then p2 ahead of p1 on kills, 5 to 1, within their
     * tie at gg 2. Team order: team A before B, then by score, so p3 (90) precedes p2 (10) and p1
     * of team B comes last.
     */
    @Test fun boardOrdersByLevelThenKillsOrTeamThenScore() {
        fun p(id: Int, team: String, kills: Int, score: Int, gg: Int) =
            PlayerInfo(id, "p$id", team, id, false, true, "alive", 100, 0, kills, 0, 0, score, true, gg = gg)
        val ps = listOf(p(1, "B", 1, 50, 2), p(2, "A", 5, 10, 2), p(3, "A", 0, 90, 4))
        assertEquals(listOf(3, 2, 1), ps.sortedWith(HudViewDrawBoardKillsComparator(HudViewDrawBoardGgComparator())).map { it.id })
        assertEquals(listOf(3, 2, 1), ps.sortedWith(HudViewDrawBoardScoreComparator(compareBy { it.team })).map { it.id })
    }
}
