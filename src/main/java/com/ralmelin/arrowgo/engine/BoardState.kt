package com.ralmelin.arrowgo.engine

/**
 * Immutable snapshot of a board: the shape mask plus the remaining pieces.
 */
class BoardState(
    val mask: ShapeMask,
    val pieces: List<Piece>,
) {
    /** cell -> piece id occupying it (remaining pieces only). */
    private val occupancy: Map<Cell, Int> = HashMap<Cell, Int>(pieces.size * 6).also { map ->
        for (piece in pieces) for (cell in piece.body) map[cell] = piece.id
    }

    /**
     * If ids repeat, associateBy keeps the last piece, just as occupancy keeps the last piece
     * listed for a shared cell.
     */
    private val byId: Map<Int, Piece> = pieces.associateBy { it.id }

    fun ownerAt(row: Int, col: Int): Int? = occupancy[Cell(row, col)]

    fun pieceAt(row: Int, col: Int): Piece? = occupancy[Cell(row, col)]?.let { byId[it] }

    fun pieceById(id: Int): Piece? = byId[id]

    /** A new state with the given piece removed (escaped). */
    fun without(id: Int): BoardState =
        BoardState(mask, pieces.filterNot { it.id == id })

    val isCleared: Boolean get() = pieces.isEmpty()
}
