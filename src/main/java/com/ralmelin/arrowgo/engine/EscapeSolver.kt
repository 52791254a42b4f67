package com.ralmelin.arrowgo.engine

import kotlin.math.max

/**
 * Solvability and difficulty oracle for levels. Pure, no Android deps.
 *
 * Solvability is a greedy probe: a level is solvable iff repeatedly removing
 * the first currently escapable piece clears every piece. Removing pieces only
 * frees cells, so an escapable piece stays escapable and a greedy dead-end
 * means the level cannot be cleared.
 */
object EscapeSolver {

    data class Rating(
        val solvable: Boolean,
        val pieceCount: Int,
        val initialEscapable: Int,
        /** Worst locked/total ratio observed while simulating (0..1). */
        val maxLockedRatio: Float,
    )

    /** Rates a level by simulating the greedy removal strategy. */
    fun rate(state: BoardState): Rating {
        val total = state.pieces.size
        val initialEscapable = EscapeEngine.initialEscapableCount(state)
        var current = state
        var solvable = true
        /**
         * Counts pieces still present but not escapable, measured before each removal.
         */
        var maxLocked = 0
        while (!current.isCleared) {
            val escapable = EscapeEngine.escapablePieces(current)
            // Example: 10 pieces left with 3 escapable gives 7 locked. The ratio later divides by
            // the starting total.
            maxLocked = max(maxLocked, current.pieces.size - escapable.size)
            // Takes the first escapable piece in list order. By the argument above, which one is
            // picked never changes solvability.
            val next = escapable.firstOrNull()
            if (next == null) { solvable = false; break }
            current = current.without(next)
        }
        return Rating(
            solvable = solvable,
            pieceCount = total,
            initialEscapable = initialEscapable,
            maxLockedRatio = if (total == 0) 0f else maxLocked.toFloat() / total,
        )
    }

    /**
     * Greedy removal order that clears the board, or null if the greedy
     * strategy gets stuck from [state].
     */
    fun solveOrder(state: BoardState): List<Int>? {
        val order = ArrayList<Int>(state.pieces.size)
        var current = state
        while (!current.isCleared) {
            // Uses the same greedy order as rate, so it returns null exactly when rate reports
            // unsolvable.
            val next = EscapeEngine.escapablePieces(current).firstOrNull() ?: return null
            order += next
            current = current.without(next)
        }
        return order
    }
}
