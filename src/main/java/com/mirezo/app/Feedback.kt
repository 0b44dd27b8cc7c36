package com.mirezo.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import java.io.File

/** Sonidos (SoundPool, assets/sfx/<nombre>.*) y vibración. [master] y [shotVol] son 0..1. */
class Feedback(private val ctx: Context) {
    var master = 1f
    var shotVol = 1f

    private val pool = SoundPool.Builder().setMaxStreams(6).setAudioAttributes(AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build()
    private val vib = ctx.getSystemService(Vibrator::class.java)
    // nombre -> id de SoundPool; se cargan todos al crear (copiados a la caché, SoundPool carga
    // por ruta) para que suenen al primer play
    private val ids = HashMap<String, Int>().apply {
        for (f in ctx.assets.list("sfx").orEmpty()) try {
            val file = File(ctx.cacheDir, "sfx_$f")
            if (!file.exists()) ctx.assets.open("sfx/$f").use { i -> file.outputStream().use { i.copyTo(it) } }
            put(f.substringBeforeLast('.'), pool.load(file.path, 1))
        } catch (e: Exception) { Log.w("ZR", "sfx $f: $e") }
    }

    /** Un nombre sin clip no suena. */
    fun play(name: String, vol: Float = 1f) {
        val id = ids[name] ?: return
        val v = (vol * master).coerceIn(0f, 1f)
        pool.play(id, v, v, 1, 0, 1f)
    }

    fun shot(w: Weapon) = play(w.sound, shotVol)

    fun vibrate(ms: Long, amp: Int) { vib?.vibrate(VibrationEffect.createOneShot(ms, amp.coerceIn(1, 255))) }
    fun pattern(timings: LongArray) { vib?.vibrate(VibrationEffect.createWaveform(timings, -1)) }

    fun release() = pool.release()
}
