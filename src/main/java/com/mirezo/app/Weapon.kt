/*
 * Holds one weapon's firing, spread, recoil, optics and reload figures, built from a JSON object.
 * `from` reads each key with a default, and derives sight, kick and ammo when they are absent.
 * Getters derive the shot interval and the aiming spread from the stored values. `shellPlan`
 * splits a reload into an opening, one equal step per shell loaded, and a closing. The result is a
 * `ShellPlan` whose `total` is the whole duration in milliseconds.
 */
package com.mirezo.app

import org.json.JSONObject

/** Arma con parámetros relevantes al laboratorio. */
data class Weapon(
    val id: String, val name: String, val cls: String, val dmg: Int, val rpm: Int, val mode: String,
    val mag: Int, val reloadS: Double, val rangeEff: Double, val rangeMax: Double, val pellets: Int,
    val spreadDeg: Double, val scopedSpreadDeg: Double?, val zoom: Float, val swayDeg: Double,
    val recoilV: Double, val recoilH: Double, val recovery: Double, val sound: String, val suppressed: Boolean,
    val flashHider: Boolean = false, val laser: Boolean = false,
    val sight: String = "peep",   // peep | acog | sniper  (qué óptica lleva)
    val kick: Float = 0.3f,       // culatazo relativo al disparar
    val ammo: String = "std",     // tipo de carga por defecto: std | hp | ap | slug
    val reloadSfx: String = ""    // sonido de recarga propio (nombre de clip); vacío si no tiene
) {
    /**
     * Integer division truncates: 600 rpm gives 100 ms, and 700 rpm gives 85 ms.
     */
    val intervalMs: Long get() = 60000L / rpm
    companion object {
        fun ammoOf(o: JSONObject): String {
            // ammo explícito gana; si no, se DERIVA de los attachments.
            val a = o.optString("ammo", "")
            // Any other value, including an empty or unknown one, falls through to the
            // attachments.
            if (a in setOf("std","hp","ap","slug")) return a
            val att = o.optJSONArray("attachments") ?: return "std"
            // The first ammo attachment in array order wins, so ["ammo_hp","ammo_ap"] yields "hp";
            // other entries are ignored.
            for (i in 0 until att.length()) when (att.optString(i)) {
                "ammo_slug" -> return "slug"; "ammo_ap" -> return "ap"; "ammo_hp" -> return "hp"
            }
            return "std"
        }

        /**
         * Missing keys take the literal defaults shown, so an empty object gives a 600 rpm,
         * 30-round "auto" weapon with id, name and cls empty.
         */
        fun from(o: JSONObject) = Weapon(
            id = o.optString("id"), name = o.optString("name"), cls = o.optString("cls"),
            dmg = o.optInt("dmg"), rpm = o.optInt("rpm", 600), mode = o.optString("mode", "auto"),
            mag = o.optInt("mag", 30), reloadS = o.optDouble("reload", 2.4),
            rangeEff = o.optDouble("rangeEff", 20.0), rangeMax = o.optDouble("rangeMax", 40.0),
            pellets = o.optInt("pellets", 1), spreadDeg = o.optDouble("spread", 1.0),
            scopedSpreadDeg = if (o.has("scopedSpread")) o.optDouble("scopedSpread") else null,
            zoom = o.optDouble("zoom", 1.0).toFloat(), swayDeg = o.optDouble("sway", 0.0),
            recoilV = o.optDouble("recoilV", 0.6), recoilH = o.optDouble("recoilH", 0.3),
            recovery = o.optDouble("recovery", 7.0), sound = o.optString("sound", "ar1"),
            suppressed = o.optBoolean("suppressed", false),
            flashHider = o.optBoolean("flashHider", false), laser = o.optBoolean("laser", false),
            sight = o.optString("sight", when { o.optString("cls") == "sniper" -> "sniper";
                // Class "sniper" is checked before zoom, so a sniper at zoom 1.0 still gets
                // "sniper". Without a kick key, recoilV 0.6 gives 0.3, while recoilV 4.0 gives
                // 2.0, clamped to 1.3.
                o.optDouble("zoom", 1.0) > 1.0 -> "acog"; else -> "peep" }),
            // Si el JSON trae kick se usa; si no, sale del recoilV.
            kick = if (o.has("kick") && !o.isNull("kick")) o.optDouble("kick", 0.3).toFloat().coerceIn(0f, 1.5f)
                   else (o.optDouble("recoilV", 0.6) / 2.0).toFloat().coerceIn(0.15f, 1.3f),
            ammo = ammoOf(o),
            reloadSfx = o.optString("reloadSfx", ""))
    }
    val isSniper get() = cls == "sniper"
    /** Lente magnífica (acog/sniper). */
    val magnified get() = sight == "sniper" || sight == "acog"
    /** Dispersión mientras apuntas (si no hay valor explícito, la reducimos un 40 %). */
    val aimSpreadDeg get() = scopedSpreadDeg ?: spreadDeg * 0.6
    /** Cualquiera puede mirar. */
    val hasScope get() = true
    val perShell: Boolean get() = false

    /** Plan de recarga por cartucho: apertura, un paso por cartucho y cierre. */
    fun shellPlan(magBefore: Int, reserve: Int): ShellPlan {
        val sni = reloadSfx == "sni"
        val start = if (sni) 450L else 150L
        // `end` is used only to size the per-shell step; the plan's own closing time is `close`.
        val end = if (sni) 350L else 400L
        // Paso por cartucho: el tiempo de recarga sin apertura ni cierre, repartido entre el
        // cargador, con un mínimo de 280 ms.
        val budget = maxOf(280L, Math.round((reloadS * 1000 - start - end) / Math.max(1, mag)).toLong())
        // Shells are limited by free room and by reserve, and never go below zero: mag 8,
        // magBefore 5, reserve 2 gives 2.
        val n = maxOf(0, minOf(mag - magBefore, reserve))
        // Cierre: siempre en "sni"; en las demás solo si el cargador estaba vacío.
        val close = if (sni) 350L else if (magBefore <= 0) 400L else 0L
        // With reload 2.4 s and mag 30, (2400-150-400)/30 rounds to 62 ms, which is raised to the
        // 280 ms floor.
        return ShellPlan(start, budget, n, close)
    }
    class ShellPlan(val start: Long, val step: Long, val n: Int, val end: Long) {
        /**
         * For example, 150 + 280·2 + 0 = 710 ms.
         */
        val total get() = start + step * n + end
    }
}
