/*
 * Builds a square, left-right symmetric random blob mask. Each attempt fills half the grid at
 * random, mirrors it, smooths it five times, prunes spurs and keeps the finished mask if it covers
 * at least 30% of the square. Up to eight attempts run before falling back to the disc shape. A
 * given seed always yields the same shape.
 */
package com.ralmelin.arrowgo.engine

import kotlin.random.Random

/**
 * A left-right mirrored blob shaped by cellular smoothing.
 */
class BlobShape(name: String = "Blob") : ShapeSpec(name) {

    override fun build(targetCols: Int, seed: Long): ShapeMask {
        // The side length is clamped to 14..40, so a targetCols of 50 gives a 40-by-40 square.
        val size = targetCols.coerceIn(14, 40)
        repeat(8) { attempt ->
            val rng = Random(seed * 31 + attempt * 1_000_003L)
            var g = Array(size) { BooleanArray(size) }
            // Half rounds up so the middle column of an odd size is also filled: for size 15, half
            // is 8 and column 7 mirrors onto itself.
            val half = (size + 1) / 2
            for (r in 0 until size) for (c in 0 until half) {
                val on = rng.nextFloat() < 0.52f
                g[r][c] = on
                g[r][size - 1 - c] = on
            }
            repeat(5) { g = smooth(g, size) }
            val cells = HashSet<Cell>()
            for (r in 0 until size) for (c in 0 until size) if (g[r][c]) cells += Cell(r, c)
            // Repeatedly prune cells with at most one orthogonal neighbour.
            var pruned = true
            while (pruned) {
                pruned = false
                val dead = cells.filter { c ->
                    Direction.entries.count { cells.contains(c.step(it)) } <= 1
                }
                if (dead.isNotEmpty()) { cells.removeAll(dead.toSet()); pruned = true }
            }
            val mask = Masks.finish(ShapeMask(size, size, cells, name))
            // For size 20, the finished mask needs 400 * 30 / 100 = 120 cells.
            if (mask.size >= size * size * 30 / 100) return mask
        }
        // No attempt filled at least 30% of the square: fall back to a disc.
        return ShapeCatalog.disc.build(size, seed)
    }

    /**
     * Reads only the old grid and writes a fresh one, so cells changed earlier in a pass cannot
     * affect the rest of that pass.
     */
    private fun smooth(g: Array<BooleanArray>, size: Int): Array<BooleanArray> {
        val next = Array(size) { BooleanArray(size) }
        for (r in 0 until size) for (c in 0 until size) {
            var n = 0
            for (dr in -1..1) for (dc in -1..1) {
                if (dr == 0 && dc == 0) continue
                val rr = r + dr; val cc = c + dc
                if (rr in 0 until size && cc in 0 until size && g[rr][cc]) n++
            }
            // A live cell survives with at least 4 of its 8 neighbours, and an empty cell fills
            // with at least 5. Cells on the border have fewer neighbours, so edges tend to erode.
            next[r][c] = if (g[r][c]) n >= 4 else n >= 5
        }
        return next
    }
}
