/*
 * Translates UI strings from a dictionary downloaded in the background. load swaps in new maps and
 * a new memo cache. t checks the cache first, then look, which tries exact, numeric-template
 * and lowercase keys. The maps are replaced whole rather than edited and are marked volatile, so
 * readers on other threads see either the old dictionary or the new one.
 */
package com.mirezo.app

import org.json.JSONObject
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/** Live UI translation: fetches the server's dictionary for `lang` and
 *  substitutes strings on the fly. Inactive for "es" (the source language)
 *  or without a server; a missing dictionary or key leaves the string
 *  unchanged. */
object I18n {
    @Volatile private var dict: Map<String, String> = emptyMap()
    // lowercased-key fallback for case-insensitive lookups
    @Volatile private var lower: Map<String, String> = emptyMap()
    @Volatile private var cache = ConcurrentHashMap<String, String>()

    fun load(server: String, lang: String) {
        // Emptying dict also makes t return every input unchanged, because t stops early when
        // dict.isEmpty().
        if (lang.isEmpty() || lang == "es" || server.isEmpty()) {
            dict = emptyMap(); lower = emptyMap(); cache.clear(); return
        }
        Thread {
            try {
                val url = URL("${MainActivity.httpBase(server)}/ui/i18n/$lang.json")
                val js = JSONObject(url.openStream().use { String(it.readBytes(), Charsets.UTF_8) })
                val d = HashMap<String, String>(); val lo = HashMap<String, String>()
                for (k in js.keys()) { val v = js.getString(k); d[k] = v; lo[k.lowercase(Locale.ROOT)] = v }
                // The maps are assigned only after the whole parse succeeds, so a bad file never
                // leaves a half-built dictionary. The cache is replaced because its entries came
                // from the old maps; a t still running on them writes into the old one.
                dict = d; lower = lo; cache = ConcurrentHashMap()
            } catch (_: Throwable) { /* keep the current dictionary */ }
        }.start()
    }

    // An all-caps source (with letters) gets an all-caps translation;
    // otherwise a capitalised source capitalises the translation's first letter.
    private fun applyCase(src: String, out: String): String {
        val srcUp = src.uppercase(Locale.ROOT)
        // Requiring a letter stops sources such as "42" or "--" from forcing uppercase onto the
        // translation, while "OK" still does.
        return if (src == srcUp && src.any { it.isLetter() }) {
            out.uppercase(Locale.ROOT)
        } else if (src.firstOrNull()?.isUpperCase() == true
            && out.firstOrNull()?.isLowerCase() == true
        ) {
            out.replaceFirstChar { it.uppercaseChar() }
        } else out
    }

    private val NUM = Regex("""\d+(?:[.,]\d+)?""")

    // Exact key first, then a numeric template, then a case-insensitive key.
    private fun look(s: String): String? {
        dict[s]?.let { return applyCase(s, it) }
        // Parameterized: numbers become positional slots ("4 m" -> "{0} m");
        // the original numbers are re-injected into the translation.
        val nums = NUM.findAll(s).map { it.value }.toList()
        if (nums.isNotEmpty()) {
            var i = 0
            // For "4 m", nums is ["4"] and tpl is "{0} m". "2,5 km" gives "{0} km" with nums
            // ["2,5"], because a decimal comma stays inside one number.
            val tpl = NUM.replace(s) { "{${i++}}" }
            val t = dict[tpl] ?: lower[tpl.lowercase(Locale.ROOT)]?.let { applyCase(s, it) }
            // A slot index past the captured numbers keeps its literal text, so {3} with one
            // number stays {3}.
            if (t != null) return SLOT.replace(t) { m -> nums.getOrNull(m.groupValues[1].toInt()) ?: m.value }
        }
        lower[s.lowercase(Locale.ROOT)]?.let { return applyCase(s, it) }
        return null
    }
    private val SLOT = Regex("""\{(\d+)\}""")

    fun t(str: String): String {
        if (dict.isEmpty() || str.isBlank()) return str
        val cache = cache
        cache[str]?.let { return it }
        var result = str
        val trimmed = str.trim()
        val hit = look(trimmed)
            // section labels are "left · right": translate each segment
            ?: if (trimmed.contains(" · ")) {
                var any = false
                val parts = trimmed.split(" · ")
                // Segments with no translation keep their own text, and the joined result is used
                // only if at least one segment matched.
                val done = parts.joinToString(" · ") { p -> look(p.trim())?.also { any = true } ?: p }
                if (any) done else null
            } else null
        // Replacing only the trimmed core keeps the caller's leading and trailing whitespace.
        if (hit != null) result = str.replace(trimmed, hit)
        // Clearing the whole map caps memory at about 3000 entries. Misses are cached too, so
        // repeated unknown strings skip look.
        if (cache.size > 3000) cache.clear()
        cache[str] = result
        return result
    }
}
