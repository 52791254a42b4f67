/*
 * Classifies what a tap did: nothing, or a piece that escaped or was blocked, each carrying its
 * travel.
 */
package com.ralmelin.arrowgo.game

import com.ralmelin.arrowgo.engine.EscapeEngine
import com.ralmelin.arrowgo.engine.Piece

/** Outcome of a tap and its travel. */
sealed interface TapOutcome {
    data object Ignored : TapOutcome
    data class Escaped(val piece: Piece, val travel: EscapeEngine.Travel) : TapOutcome
    data class Blocked(val piece: Piece, val travel: EscapeEngine.Travel) : TapOutcome
}
