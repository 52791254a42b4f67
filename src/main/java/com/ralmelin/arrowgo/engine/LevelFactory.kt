package com.ralmelin.arrowgo.engine

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

object LevelFactory {

    /** The n-th level of the journey (1-based). Deterministic. */
    fun journey(n: Int): Level {
        // Values of n below 1 give level 1.
        val number = maxOf(1, n)
        return build(GameMode.JOURNEY, number, ShapeCatalog.forLevel(number),
            Difficulty.journey(number), mix(number.toLong(), 0xA11CEL))
    }

    /** The n-th Expert level (1-based). */
    fun expert(n: Int): Level {
        val number = maxOf(1, n)
        return build(GameMode.EXPERT, number, ShapeCatalog.forLevel(number),
            Difficulty.expert(number), mix(number.toLong(), 0xE7BEEFL))
    }

    /** Rush level #[index] of a session. */
    fun rush(sessionSeed: Long, index: Int): Level {
        val spec = Difficulty.rush()
        // The shape pick and the board seed both come only from the session seed and the index, so
        // the same session replays the same levels.
        val shape = ShapeCatalog.families.flatMap { it.shapes }
            .let { it[Random(mix(index + sessionSeed, 0x2E5L)).nextInt(it.size)] }
        return build(GameMode.RUSH, index, shape, spec,
            mix(index * 0x1807L + sessionSeed, 0x2E5L))
    }

    /** Zen level #[index] of a session. */
    fun zen(sessionSeed: Long, index: Int): Level {
        val spec = Difficulty.zen()
        val shape = ShapeCatalog.families.flatMap { it.shapes }
            .let { it[Random(mix(index + sessionSeed, 0x2E17L)).nextInt(it.size)] }
        return build(GameMode.ZEN, index, shape, spec,
            mix(index * 0x1EEFL + sessionSeed, 0x2E17L))
    }

    /** The daily puzzle for an epoch day. Deterministic for a given day. */
    fun daily(epochDay: Long): Level {
        val shapes = ShapeCatalog.families.flatMap { it.shapes }
        // Walks through the flattened catalog in order, one shape per day, and repeats after the
        // last one.
        val shape = shapes[(epochDay % shapes.size).toInt()]
        return build(GameMode.DAILY, epochDay.toInt(), shape, Difficulty.daily(epochDay),
            mix(epochDay, 0xDA117L))
    }

    private fun mix(v: Long, salt: Long): Long {
        // Multiplication wraps on overflow. Folding the high half into the low half spreads nearby
        // inputs, such as consecutive level numbers, apart.
        var x = v * -0x61C8864680B583EBL + salt
        x = x xor (x ushr 32)
        return x
    }

    private fun build(
        mode: GameMode, number: Int, shape: ShapeSpec, spec: GenSpec, seed: Long,
    ): Level {
        val mask = shape.build(spec.cols, seed)
        // Score candidates by closeness to the spec's escapable target; ties go
        // to the board with fewer initially escapable arrows.
        var best: SnakeGenerator.GeneratedLevel? = null
        var bestScore = Int.MAX_VALUE
        var bestEsc = Int.MAX_VALUE
        repeat(spec.attempts) { i ->
            val rng = Random(i * 0x9E3779B1L + seed)
            val gen = SnakeGenerator.generate(
                mask, spec.lengths, spec.turnProb, spec.maxTurns, rng
            ) ?: return@repeat
            val rating = EscapeSolver.rate(gen.board)
            // Boards that cannot be solved, or that have fewer than 6 pieces, never win.
            if (!rating.solvable || rating.pieceCount < 6) return@repeat
            // For example, 20 pieces with escFraction 0.15 give a target of 3. The target is at
            // least 1.
            val target = maxOf(1, (rating.pieceCount * spec.escFraction).roundToInt())
            val score = abs(rating.initialEscapable - target)
            if (score < bestScore || (score == bestScore && rating.initialEscapable < bestEsc)) {
                best = gen; bestScore = score; bestEsc = rating.initialEscapable
            }
            // exact hit after a third of the attempts: stop hunting
            if (bestScore == 0 && i >= spec.attempts / 3) return Level(
                mode, number, shape.name, best!!.board, best!!.solutionOrder
            )
        }
        // No attempt produced a solvable board of at least 6 pieces. Keep
        // generating until anything comes out rather than crash.
        var extra = spec.attempts
        // This fallback accepts any generated board, with no check on solvability or piece count.
        while (best == null) {
            best = SnakeGenerator.generate(mask, spec.lengths, spec.turnProb, spec.maxTurns,
                Random(extra * 7919L + seed))
            extra++
        }
        return Level(mode, number, shape.name, best!!.board, best!!.solutionOrder)
    }
}
