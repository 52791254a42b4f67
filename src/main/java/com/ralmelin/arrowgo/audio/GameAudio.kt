/*
 * Builds each sound effect as decaying sine tones, writes it once as a 16-bit mono 44.1 kHz WAV
 * into the cache directory, and plays it through a shared SoundPool. A background thread
 * synthesizes and loads every clip in turn and stores the returned sample IDs. The load-complete
 * listener records which IDs loaded successfully. Every public sound method goes through play,
 * which stays silent while the ID is still 0, the sample has not finished loading, or enabled is
 * false, so calls made too early are dropped, not queued.
 */
package com.ralmelin.arrowgo.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * GameAudio — synthesizes all game SFX on-device at startup and plays them with
 * low-latency SoundPool. No bundled audio assets; the generated WAV files are
 * cached in the app's cache directory.
 */
class GameAudio(context: Context) {

    /**
     * At most 8 sounds play at once; further plays are left to SoundPool's stream limit.
     */
    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(8)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    @Volatile
    var enabled: Boolean = true

    @Volatile
    private var popId = 0
    @Volatile
    private var thudId = 0
    @Volatile
    private var winId = 0
    @Volatile
    private var dingId = 0
    @Volatile
    private var coinId = 0
    @Volatile
    private var tickId = 0

    /**
     * Sample IDs whose load reported status 0; every read and write locks this set itself.
     */
    private val loaded = HashSet<Int>()

    init {
        // Registered before any load call, so no completion can be missed.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) synchronized(loaded) { loaded.add(sampleId) }
        }

        // Synthesis + file writes off the main thread to avoid any startup hitch.
        thread(name = "sfx-synth") {
            // If one clip throws, the clips after it are never loaded and keep ID 0, so their
            // methods stay silent.
            try {
                val cache = context.cacheDir
                popId = load(cache, "argo_pop.wav") { tone(0.10, 950.0, 620.0, 26.0, 0.85) }
                thudId = load(cache, "argo_thud.wav") { tone(0.11, 170.0, 105.0, 30.0, 0.95) }
                // The notes are joined end to end, not mixed: 4410 + 4410 + 13230 samples give
                // 22050 in all.
                winId = load(cache, "argo_win.wav") {
                    tone(0.10, 659.25, 659.25, 12.0, 0.6) +
                        tone(0.10, 783.99, 783.99, 12.0, 0.6) +
                        tone(0.30, 1046.50, 1046.50, 7.0, 0.7)
                }
                dingId = load(cache, "argo_ding.wav") { tone(0.16, 1318.5, 1318.5, 11.0, 0.6) }
                coinId = load(cache, "argo_coin.wav") {
                    tone(0.05, 987.77, 987.77, 18.0, 0.5) + tone(0.09, 1318.5, 1318.5, 16.0, 0.55)
                }
                tickId = load(cache, "argo_tick.wav") { tone(0.03, 2093.0, 1800.0, 60.0, 0.35) }
            } catch (_: Exception) {
                // Audio is non-essential; never crash the game over it.
            }
        }
    }

    /** Chain-pop pitch steps up two semitones per combo, capped at one octave. */
    fun pop(combo: Int) {
        // Combo 1 gives rate 1.0; combo 4 gives 6 semitones, rate about 1.414; combo 7 and above
        // hit the 2.0 cap. Combo 0 or below plays like combo 1.
        val step = (combo - 1).coerceAtLeast(0)
        val semitones = step * 2f
        val rate = 2.0.pow((semitones / 12f).toDouble()).toFloat().coerceAtMost(2.0f)
        play(popId, 0.9f, rate)
    }

    fun thud() = play(thudId, 0.8f, 1.0f)
    fun win() = play(winId, 1.0f, 1.0f)
    /**
     * Indexes outside 0..2 clamp to the nearest end.
     */
    fun starDing(index: Int) = play(dingId, 0.9f, listOf(1.0f, 1.26f, 1.5f)[index.coerceIn(0, 2)])
    fun coin() = play(coinId, 0.8f, 1.0f)
    fun uiTick() = play(tickId, 0.5f, 1.0f)

    private fun play(id: Int, vol: Float, rate: Float) {
        if (id == 0 || !enabled) return
        synchronized(loaded) { if (id !in loaded) return }
        soundPool.play(id, vol, vol, 1, 0, rate)
    }

    fun release() = soundPool.release()

    // ─── synthesis ──────────────────────────────────────────────────────────

    private fun load(cache: File, name: String, synth: () -> ShortArray): Int {
        // An existing file is reused as-is, so changed tone parameters only take effect once the
        // cached file is gone.
        val f = File(cache, name)
        if (!f.exists()) writeWav(f, synth())
        return soundPool.load(f.absolutePath, 1)
    }

    /** A decaying sine tone from [f0]→[f1]Hz with an exponential amp decay. */
    private fun tone(durSec: Double, f0: Double, f1: Double, decay: Double, amp: Double): ShortArray {
        // For example, 0.10 s gives 4410 samples.
        val n = (SAMPLE_RATE * durSec).toInt()
        val out = ShortArray(n)
        var phase = 0.0
        for (i in 0 until n) {
            val t = i / SAMPLE_RATE.toDouble()
            // Frequency glides linearly from f0 to f1. Phase is accumulated, so the glide has no
            // jumps.
            val freq = f0 + (f1 - f0) * (t / durSec)
            phase += 2.0 * PI * freq / SAMPLE_RATE
            val attack = min(1.0, t / 0.004)          // gentle anti-click attack
            // With decay 26, the envelope falls to about 7% after 0.10 s.
            val env = exp(-t * decay) * attack
            // For the tones above, amp is at most 0.95 and env at most 1, so every sample stays
            // within Short range.
            out[i] = (sin(phase) * env * amp * Short.MAX_VALUE).toInt().toShort()
        }
        return out
    }

    private operator fun ShortArray.plus(other: ShortArray): ShortArray {
        val res = ShortArray(size + other.size)
        copyInto(res); other.copyInto(res, size); return res
    }

    private fun writeWav(file: File, samples: ShortArray) {
        // Mono 16-bit means 2 bytes per sample, or 88200 bytes per second.
        val byteRate = SAMPLE_RATE * 2
        val dataLen = samples.size * 2
        BufferedOutputStream(FileOutputStream(file)).use { o ->
            o.write("RIFF".toByteArray()); writeIntLE(o, 36 + dataLen)
            o.write("WAVE".toByteArray()); o.write("fmt ".toByteArray())
            // fmt chunk length 16, format 1 (PCM), 1 channel.
            writeIntLE(o, 16); writeShortLE(o, 1); writeShortLE(o, 1)
            writeIntLE(o, SAMPLE_RATE); writeIntLE(o, byteRate)
            writeShortLE(o, 2); writeShortLE(o, 16)
            o.write("data".toByteArray()); writeIntLE(o, dataLen)
            for (s in samples) writeShortLE(o, s.toInt())
        }
    }

    /**
     * Writes the lowest byte first, as WAV needs.
     */
    private fun writeIntLE(o: OutputStream, v: Int) {
        o.write(v and 0xff); o.write((v shr 8) and 0xff)
        o.write((v shr 16) and 0xff); o.write((v shr 24) and 0xff)
    }

    private fun writeShortLE(o: OutputStream, v: Int) {
        o.write(v and 0xff); o.write((v shr 8) and 0xff)
    }

    private companion object {
        const val SAMPLE_RATE = 44100
    }
}
