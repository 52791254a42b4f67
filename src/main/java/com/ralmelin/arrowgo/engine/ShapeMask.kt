package com.ralmelin.arrowgo.engine

/** The cells of a [rows] x [cols] grid that belong to a shape. */
class ShapeMask(val rows: Int, val cols: Int, val cells: Set<Cell>, val name: String) {
    val size: Int get() = cells.size

    fun contains(row: Int, col: Int): Boolean = Cell(row, col) in cells

    fun contains(cell: Cell): Boolean = cell in cells
}
