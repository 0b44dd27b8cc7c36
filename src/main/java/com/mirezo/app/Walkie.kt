/*
 * Walkie-talkie (pulsar para hablar): PCM16 mono a 16 kHz, en trozos de 100 ms codificados en
 * base64 dentro de JSON. La captura corre en su propio hilo; la voz entrante se escribe en un
 * AudioTrack desde el hilo del socket.
 */
package com.mirezo.app

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class Walkie(private val send: (JSONObject) -> Unit) {
    companion object {
        const val RATE = 16000
        const val CHUNK = RATE / 10 * 2   // 100 ms de PCM16
    }

    // bandera de la pulsación en curso: cada captura mira solo la suya
    @Volatile private var talking: AtomicBoolean? = null
    private var track: AudioTrack? = null

    /** Empieza a transmitir; al soltar ([stop]) el hilo manda voiceEnd. Requiere RECORD_AUDIO. */
    @SuppressLint("MissingPermission")
    fun start() {
        if (talking != null) return
        val on = AtomicBoolean(true).also { talking = it }
        Thread {
            val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val rec = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, CHUNK * 2))
            try {
                rec.startRecording()
                val buf = ByteArray(CHUNK)
                while (on.get()) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n > 0) send(JSONObject().put("t", "voice").put("pcm", Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)))
                }
            } finally { rec.stop(); rec.release() }
            send(JSONObject().put("t", "voiceEnd"))
        }.start()
    }

    fun stop() { talking?.set(false); talking = null }

    /** Para Net.fast: la voz entrante suena aquí (true); lo demás sigue hacia onMsg. */
    fun hear(m: JSONObject): Boolean {
        if (m.optString("t") != "voice") return false
        val pcm = Base64.decode(m.optString("pcm"), Base64.DEFAULT)
        val t = track ?: AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(CHUNK * 4).build().also { it.play(); track = it }
        t.write(pcm, 0, pcm.size)
        return true
    }

    fun release() { stop(); track?.release(); track = null }
}
