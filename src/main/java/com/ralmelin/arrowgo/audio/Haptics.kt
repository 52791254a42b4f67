package com.ralmelin.arrowgo.audio

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Haptics — short tactile feedback for game events. Uses `VibratorManager` on
 * API 31+ and falls back to `Vibrator` below. Gated by [enabled].
 */
class Haptics(context: Context) {

    /**
     * Stays null when no vibrator service exists, and every call then does nothing.
     */
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
            ?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    @Volatile
    var enabled: Boolean = true

    /** A subtle bump as an arrow starts its escape. */
    fun escape() = oneShot(14L, amplitude = 90)

    /** A crisp, tiny tap. */
    fun tap() = oneShot(10L, amplitude = 60)

    /** A firmer buzz when a tap is blocked. */
    fun blocked() = oneShot(30L, amplitude = 200)

    /** A short pulse when a star is earned. */
    fun star() = oneShot(18L, amplitude = 140)

    /** A three-pulse win/level-complete pattern. */
    fun win() {
        if (!enabled) return
        val v = vibrator ?: return
        // Segments alternate off and on: 20, 25 and 45 ms pulses separated by 70 ms gaps. Matching
        // amplitudes are 0 for the off segments, and -1 means no repeat.
        val timings = longArrayOf(0, 20, 70, 25, 70, 45)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(timings, intArrayOf(0, 120, 0, 160, 0, 220), -1))
        } else {
            // Below API 26, amplitudes are ignored and only the timings apply.
            @Suppress("DEPRECATION")
            v.vibrate(timings, -1)
        }
    }

    private fun oneShot(ms: Long, amplitude: Int) {
        if (!enabled) return
        val v = vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createOneShot rejects 0 and values above 255, so amplitude is clamped to 1..255.
            // Below API 26, amplitude is ignored.
            v.vibrate(VibrationEffect.createOneShot(ms, amplitude.coerceIn(1, 255)))
        } else {
            @Suppress("DEPRECATION")
            v.vibrate(ms)
        }
    }
}
