/*
 * Describes a play session for the UI as an immutable value that starts loading, with no level or
 * board.
 */
package com.ralmelin.arrowgo.game

import com.ralmelin.arrowgo.engine.BoardState
import com.ralmelin.arrowgo.engine.Level

/** Immutable UI-facing snapshot of the session. */
data class GameUi(
    val loading: Boolean = true,
    val level: Level? = null,
    val board: BoardState? = null,
    val taps: Int = 0,
    val blocked: Int = 0,
    val hintsUsed: Int = 0,
    val combo: Int = 0,
    val hintPieceId: Int? = null,
    val cleared: Boolean = false,
    val stars: Int = 0,
    val coinsEarned: Int = 0,
) {
    /**
     * Counts the pieces still on the board, and is 0 before a board exists.
     */
    val remaining: Int get() = board?.pieces?.size ?: 0
    val total: Int get() = level?.par ?: 0
}
