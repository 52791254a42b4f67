package com.ralmelin.arrowgo.engine

/**
 * One arrow: a snake of cells pointing in [direction]. [body][0] is the arrow
 * tip (the head); [body].last() is the tail.
 */
data class Piece(
    val id: Int,
    val direction: Direction,
    val body: List<Cell>,
) {
    val head: Cell get() = body.first()
    val length: Int get() = body.size
}
