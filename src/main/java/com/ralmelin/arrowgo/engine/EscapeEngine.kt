package com.ralmelin.arrowgo.engine

/**
 * Escape geometry. A piece escapes when no other piece occupies any cell
 * ahead of its head, up to the edge of the mask.
 */
object EscapeEngine {

    data class Travel(
        val escapes: Boolean,
        /** Cells the head travels before exiting; meaningful when [escapes]. */
        val headDist: Int,
        /** Cells to the nearest occupant when blocked. */
        val blockDistance: Int,
    )

    /** Core ray walk: returns how far the head travels and whether nothing blocks it. */
    fun travel(state: BoardState, piece: Piece): Travel {
        val d = piece.direction
        /**
         * The walk starts one cell ahead, so the head's own cell is never tested.
         */
        var r = piece.head.row + d.dRow
        var c = piece.head.col + d.dCol
        var steps = 0
        /**
         * The walk ends at the first cell the mask does not contain, and that counts as leaving.
         */
        while (state.mask.contains(r, c)) {
            val owner = state.ownerAt(r, c)
            // The piece's own cells never block. Example: two free cells and then another piece
            // give blockDistance 2.
            if (owner != null && owner != piece.id) return Travel(false, 0, steps)
            steps++
            r += d.dRow; c += d.dCol
        }
        // Head leaves the mask unblocked.
        return Travel(true, steps, 0)
    }

    fun canEscape(state: BoardState, piece: Piece): Boolean = travel(state, piece).escapes

    /** Ids of the pieces that can leave now. */
    fun escapablePieces(state: BoardState): List<Int> =
        state.pieces.filter { canEscape(state, it) }.map { it.id }

    fun initialEscapableCount(state: BoardState): Int = escapablePieces(state).size
}
