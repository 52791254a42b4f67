package com.ralmelin.arrowgo.game

/** Immutable UI snapshot of a timed Rush session. */
data class RushState(
    val active: Boolean = false,
    val over: Boolean = false,
    val timeLeftMs: Long = 0,
    val score: Int = 0,
    val coinsEarned: Int = 0
) {
    /**
     * Rounds up: 1 ms shows 1, 1000 shows 1, 1001 shows 2.
     */
    val seconds: Int get() = ((timeLeftMs + 999) / 1000).toInt()
}
