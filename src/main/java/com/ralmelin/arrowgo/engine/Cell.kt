package com.ralmelin.arrowgo.engine

/** A grid coordinate. Immutable value type. */
data class Cell(val row: Int, val col: Int) {
    /**
     * Returns a new cell with no bounds check, so it may lie off the mask.
     */
    fun step(d: Direction): Cell = Cell(row + d.dRow, col + d.dCol)
}
