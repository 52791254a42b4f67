package com.ralmelin.arrowgo.engine

import kotlin.math.roundToInt

/**
 * A bitmap mask nearest-neighbour scaled towards the requested width by a
 * whole factor (1..4), keeping its aspect ratio.
 */
class BitmapShape(name: String, private val art: Array<String>) :
    ShapeSpec(name) {

    private val baseCols = art.maxOf { it.length }

    override fun build(targetCols: Int, seed: Long): ShapeMask {
        // Example: a target of 30 columns on 10-wide art gives scale 3. Very small or very large
        // targets are clamped to a factor of 1..4.
        val scale = (targetCols.toFloat() / baseCols).roundToInt().coerceIn(1, 4)
        val rows = art.size
        val cells = HashSet<Cell>()
        for (r in 0 until rows * scale) {
            val line = art[r / scale]
            for (c in 0 until baseCols * scale) {
                val srcCol = c / scale
                // Rows shorter than the widest row read as blank past their end. Only '#' marks a
                // cell.
                if (srcCol < line.length && line[srcCol] == '#') cells += Cell(r, c)
            }
        }
        return Masks.finish(ShapeMask(rows * scale, baseCols * scale, cells, name))
    }
}
