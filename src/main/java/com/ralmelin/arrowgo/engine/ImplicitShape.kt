package com.ralmelin.arrowgo.engine

import kotlin.math.roundToInt

/**
 * A [ShapeSpec] defined as a filled region `inside(x, y)` in a normalized
 * coordinate space: x ∈ [-1, 1] left→right, y ∈ [-1, 1] bottom→top. The grid
 * is built to [targetCols] columns (clamped to 10..44) with rows chosen from
 * the region's aspect ratio, so any outline reads at the right proportions.
 * Only the largest 4-connected region survives [Masks.finish].
 */
internal class ImplicitShape(
    name: String,
    private val aspect: Float,
    private val inside: (x: Float, y: Float) -> Boolean,
) : ShapeSpec(name) {

    override fun build(targetCols: Int, seed: Long): ShapeMask {
        val maxGrid = 44
        val cols = targetCols.coerceIn(10, maxGrid)
        // Rows follow the region's aspect ratio, e.g. 30 columns at aspect 0.5 give 15 rows, kept
        // within 8..44.
        val rows = (cols * aspect).roundToInt().coerceIn(8, maxGrid)
        val cells = HashSet<Cell>()
        for (r in 0 until rows) {
            // Row 0 is the top of the region, and each cell is sampled at its centre, e.g. 10 rows
            // put row 0 at y = 0.9.
            val y = 1f - ((r + 0.5f) / rows) * 2f
            for (c in 0 until cols) {
                val x = (c + 0.5f) / cols * 2f - 1f
                if (inside(x, y)) cells += Cell(r, c)
            }
        }
        return Masks.finish(ShapeMask(rows, cols, cells, name))
    }
}
