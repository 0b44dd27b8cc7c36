/*
 * Matches people detected in a camera frame to other players by checking each person's camera
 * bearing and distance against GPS positions. Three maps keyed by track id carry state between
 * update calls: locks for settled ids, pend for counting repeated decisions and prov for
 * short-lived provisional ids. Each update first prunes stale entries, then keeps locks unless
 * they are contradicted for over 3 s. It then scores free tracks against free players and commits
 * decisions by descending ll, locking a track after three matching decisions. Locked tracks also
 * trim the compass bias that bearingTo adds.
 */
package com.mirezo.app

import kotlin.math.abs
import kotlin.math.exp

class PhoneIdent {
    /**
     * Track id to locked player; an entry is dropped when its track or player vanishes, or after
     * more than 3 s of contradiction.
     */
    private val locks = HashMap<Int, Lock>()
    private val pend = HashMap<Int, Pend>()
    private val prov = HashMap<Int, Prov>()

    @Volatile var bias = 0.0        // compass heading correction, smoothed (deg)
        private set
    /**
     * Number of bias trims so far; the first nine use the faster rate.
     */
    private var biasN = 0

    private class Lock(val pid: Int, var contra: Long = 0L)

    fun reset() { locks.clear(); pend.clear(); prov.clear(); bias = 0.0; biasN = 0 }

    private class Pend(var pid: Int, var n: Int)   // candidate id, frames supporting it

    private class Dec(val per: Person, val pid: Int?, val ll: Double, val ambiguous: Boolean)

    // True-north bearing from this phone to the person: own heading + bias +
    // horizontal angle of the person from the frame centre.
    fun bearingTo(per: Person, fr: FrameResult, heading: Double?): Double? {
        if (heading == null) return null
        /**
         * Angle from the pixel offset over the focal length, e.g. a centre 100 px right of the
         * middle with fPx 1000 gives about 5.7°.
         */
        val rel = Math.toDegrees(
            kotlin.math.atan(((per.box.centerX() - fr.w / 2f) / fr.fPx).toDouble()))
        /**
         * The double modulo maps negatives into [0, 360): a sum of -10 becomes 350.
         */
        return ((heading + bias + rel) % 360 + 360) % 360
    }

    // players: all incl. me and bots.
    fun update(fr: FrameResult, heading: Double?, me: GpsId.Pos?,
               players: List<PlayerInfo>, myId: Int, compassBad: Boolean, now: Long) {
        val byId = players.associateBy { it.id }
        // drop dead tracks / vanished players
        val live = fr.persons.map { it.trackId }.toHashSet()
        locks.entries.removeAll { it.key !in live || byId[it.value.pid] == null }
        pend.keys.retainAll(live)
        // Provisional ids are stored for at most 1500 ms.
        prov.entries.removeAll { it.key !in live || now - it.value.at > Rules.IDENTITY_TTL_MS }
        // Flags are cleared so only this frame's passes set them.
        for (p in fr.persons) { p.pid = null; p.locked = false; p.uncertain = false }
        val others = players.filter { it.id != myId && !it.bot }
        val oth = others.associate { it.id to GpsId.at(it.lat, it.lon, it.acc.toDouble(), it.ve, it.vn, it.fixAt, now) }
        val tol = if (compassBad) GpsId.COMPASS_BAD_SIGMA_DEG else GpsId.COMPASS_SIGMA_DEG
        // With exactly one other human player, duelContra replaces the z-score test.
        val duel = others.size == 1

        // 1) maintain locks (hysteresis: contradicted for over 3 s → drop)
        val taken = HashSet<Int>()
        // Tallest boxes go first, so when two tracks claim one player, the larger keeps it and the
        // other's lock is removed.
        for (p in fr.persons.sortedByDescending { it.box.height() }) {
            val l = locks[p.trackId] ?: continue
            if (l.pid in taken) { locks.remove(p.trackId); continue }
            val pl = byId[l.pid] ?: continue
            val f = fitOf(me, oth, fr, heading, tol, p, pl)
            // Outside a duel, contradiction needs summed accuracy ≤ 30 and either z above 4.
            val contra = if (duel) duelContra(me, oth, fr, heading, tol, p, pl)
                         else f != null && f.accSum <= 30.0 && (f.zTh > GpsId.UNLOCK_Z || f.zD > GpsId.UNLOCK_Z)
            if (contra) {
                // Marks when the contradiction started; the else branch resets it on agreement.
                if (l.contra == 0L) l.contra = now
                if (now - l.contra > GpsId.UNLOCK_MS) { locks.remove(p.trackId); continue }
            } else l.contra = 0L
            p.pid = l.pid; p.locked = true; taken.add(l.pid)
            // online compass-bias trim (well aligned, well measured)
            if (f != null && heading != null && f.accSum <= 20 &&
                f.d > f.accSum + 4 && abs(f.signed) < 40) {
                biasN++
                val lr = if (biasN < 10) 0.25 else 0.06
                // The bias moves by a fraction of the signed error: signed 8 at rate 0.25 adds 2°,
                // clamped to ±25.
                bias = (bias + lr * f.signed).coerceIn(-25.0, 25.0)
            }
        }

        // 2) free tracks → identify only with cross-frame confirmation
        val freePlayers = others.filter { it.id !in taken }
        val decisions = ArrayList<Dec>()
        for (p in fr.persons) {
            if (p.locked || freePlayers.isEmpty()) continue
            // With a single free player, the match is accepted unless duelContra objects; ll falls
            // back to 0 without a fit.
            if (freePlayers.size == 1) {
                val f = fitOf(me, oth, fr, heading, tol, p, freePlayers[0])
                if (!duelContra(me, oth, fr, heading, tol, p, freePlayers[0])) {
                    decisions.add(Dec(p, freePlayers[0].id, f?.ll ?: 0.0, false))
                }
                continue
            }
            // Without our own position players can't be ranked, so the track is marked ambiguous.
            if (me == null) { decisions.add(Dec(p, null, 0.0, true)); continue }
            val fits = freePlayers.map { it to fitOf(me, oth, fr, heading, tol, p, it) }
            val ok = fits.filter { it.second?.fit == true }
            val ranked = ok.sortedByDescending { it.second!!.ll }
            if (ranked.isEmpty()) continue
            val best = ranked[0]; val bl = best.second!!.ll
            // Rivals with a null fit count as plausible.
            val rivals = fits.filter { it !== best && (it.second?.plausible ?: true) }
            // The best must beat every rival's ll by at least ln 8 ≈ 2.08, and any rival with a
            // null fit blocks the decision.
            val sep = rivals.isEmpty() || (rivals.all { it.second != null } &&
                exp(bl - rivals.maxOf { it.second!!.ll }) >= GpsId.LR_MIN)
            decisions.add(Dec(p, if (sep) best.first.id else null, bl, !sep))
        }
        // commit decisions by confidence desc; a slot already taken this frame is vetoed
        for (d in decisions.sortedByDescending { it.ll }) {
            val p = d.per; val pid = d.pid
            // Uncertain tracks lose their pending count and are skipped in step 3.
            if (pid == null || pid in taken) {
                p.uncertain = true; pend.remove(p.trackId); continue
            }
            taken.add(pid)
            p.pid = pid
            prov[p.trackId] = Prov(pid, now)   // provisional id, published this frame
            val pe = pend[p.trackId]
            // The count grows only when the same pid repeats; a different pid restarts it at 1.
            if (pe != null && pe.pid == pid) pe.n++ else pend[p.trackId] = Pend(pid, 1)
            val n = pend[p.trackId]?.n ?: 0
            if (n >= GpsId.LOCK_FRAMES) {   // 3 consistent decisions → lock the track
                // Any other track's lock on this player is removed, so each player has at most one
                // lock.
                locks.entries.removeAll { it.value.pid == pid }
                locks[p.trackId] = Lock(pid)
                pend.remove(p.trackId)
                p.locked = true
            }
        }

        // 3) tracks still without an id keep a recent provisional one if its slot is free
        for (p in fr.persons) {
            if (p.pid != null || p.uncertain) continue
            val pv = prov[p.trackId] ?: continue
            // Step 3 reuses a provisional id only while it is younger than 800 ms.
            if (now - pv.at > 800 || pv.pid in taken) continue
            if (byId[pv.pid] != null) {
                p.pid = pv.pid
                taken.add(pv.pid)
            }
        }
    }

    /**
     * Returns null when either position is missing.
     */
    private fun fitOf(pos: GpsId.Pos?, oth: Map<Int, GpsId.Pos?>, fr: FrameResult, heading: Double?, tol: Double,
                      p: Person, pl: PlayerInfo): GpsId.Fit? {
        if (pos == null) return null
        val op = oth[pl.id] ?: return null
        return GpsId.fit(pos, op, bearingTo(p, fr, heading), p.distM.toDouble(), tol)
    }
    // duel case: does the GPS geometry contradict pairing this person with the player?
    private fun duelContra(pos: GpsId.Pos?, oth: Map<Int, GpsId.Pos?>, fr: FrameResult, heading: Double?,
                           tol: Double, p: Person, pl: PlayerInfo): Boolean {
        // Missing positions count as no contradiction.
        if (pos == null) return false
        val op = oth[pl.id] ?: return false
        return GpsId.duelContradicts(pos, op, bearingTo(p, fr, heading), p.distM.toDouble(), tol)
    }

    private class Prov(val pid: Int, val at: Long)
}
