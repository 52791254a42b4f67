package com.ralmelin.arrowgo.engine

class Level(
    val mode: GameMode,
    /** Journey/expert level #, epoch day for daily, session index for rush and zen. */
    val number: Int,
    val shapeName: String,
    val board: BoardState,
    /** Generator's reference solution order. */
    val solutionOrder: List<Int>,
) {
    /**
     * Par equals the number of pieces on the board.
     */
    val par: Int get() = board.pieces.size
}
