/*
 * Turns a level number or day into GenSpec generation parameters. Journey and expert move from
 * starting values toward ceilings along t = 1 - exp(-level/k), nudge certain levels in a repeating
 * cycle, then round and clamp every field. Rush and zen are fixed, and daily varies only the
 * width.
 */
package com.ralmelin.arrowgo.engine

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt

object Difficulty {

    fun journey(n: Int): GenSpec {
        // At n = 260, t is about 0.63, so cols is about 13 + 21 * 0.63 = 26.3, which rounds to 26.
        val t = 1f - exp(-n / 260f)                     // 0 fresh -> 1 veteran
        var cols = 13f + 21f * t
        var maxLen = 5f + 7f * t
        var turn = 0.24f + 0.20f * t
        var escape = 0.30f - 0.22f * t
        // The cycle repeats every 20 levels: levels 5 and 15 get a narrower, easier board, level
        // 10 is wider, and level 20 is wider with more turns.
        when ((n - 1) % 20) {                            // rhythm
            4, 14 -> { cols -= 2f; escape += 0.08f }     // breather
            9 -> { cols += 2f; escape -= 0.02f }         // spike
            19 -> { cols += 3f; turn += 0.06f; escape -= 0.02f } // boss
        }
        // Clamping after the cycle's adjustments keeps the final values in range; for example,
        // fresh breather levels get escape 0.38, which stays inside 0.40.
        return GenSpec(
            cols = cols.roundToInt().coerceIn(12, 36),
            lengths = 3..maxLen.roundToInt().coerceIn(5, 12),
            turnProb = turn.coerceIn(0.20f, 0.50f),
            maxTurns = 3,
            attempts = (22f + 14f * t).roundToInt(),
            escFraction = escape.coerceIn(0.07f, 0.40f),
        )
    }

    fun expert(n: Int): GenSpec {
        // Levels below 1 are treated as level 1.
        val level = max(1, n)
        val t = 1f - exp(-level / 140f)
        var cols = 24f + 13f * t
        val maxLen = 8f + 4f * t
        val turn = 0.40f + 0.08f * t
        var escape = 0.12f - 0.05f * t
        // This cycle repeats every 10 levels: level 5 adds escapable pieces, and level 10 widens
        // the board by two columns.
        when ((level - 1) % 10) {
            4 -> escape += 0.03f
            9 -> { cols += 2f; escape -= 0.01f }
        }
        return GenSpec(
            cols = cols.roundToInt().coerceIn(22, 38),
            lengths = 3..maxLen.roundToInt().coerceIn(8, 13),
            turnProb = turn.coerceIn(0.35f, 0.50f),
            maxTurns = 3,
            attempts = (32f + 14f * t).roundToInt(),
            escFraction = escape.coerceIn(0.05f, 0.14f),
        )
    }

    fun rush(): GenSpec = GenSpec(
        cols = 12,
        lengths = 3..5,
        turnProb = 0.28f,
        maxTurns = 2,
        attempts = 8,
        escFraction = 0.45f,
    )

    fun zen(): GenSpec = GenSpec(
        cols = 17,
        lengths = 3..7,
        turnProb = 0.30f,
        maxTurns = 3,
        attempts = 12,
        escFraction = 0.35f,
    )

    /** Daily puzzle: the width cycles over five days. */
    fun daily(epochDay: Long): GenSpec = GenSpec(
        cols = 26 + (epochDay % 5).toInt(),
        lengths = 3..10,
        turnProb = 0.40f,
        maxTurns = 3,
        attempts = 40,
        escFraction = 0.10f,
    )
}
