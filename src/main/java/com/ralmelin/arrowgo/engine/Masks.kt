/*
 * Shape masks are reduced to one region and trimmed: largestComponent flood-fills to keep the
 * biggest region, still in the original grid size, then crop moves it to the origin and shrinks
 * the grid to its bounding box.
 */
package com.ralmelin.arrowgo.engine

/** [ShapeMask] operations. */
object Masks {

    /** Keep only the largest connected region, then crop to bounding box. */
    fun finish(mask: ShapeMask): ShapeMask = crop(largestComponent(mask))

    fun largestComponent(mask: ShapeMask): ShapeMask {
        val remaining = HashSet(mask.cells)
        var best: Set<Cell> = emptySet()
        while (remaining.isNotEmpty()) {
            val start = remaining.first()
            val comp = HashSet<Cell>()
            val queue = ArrayDeque<Cell>().apply { add(start) }
            // Cells are removed as they are queued, so each is visited once and joins only one
            // component.
            remaining.remove(start)
            while (queue.isNotEmpty()) {
                val c = queue.removeFirst()
                comp += c
                for (d in Direction.entries) {
                    val n = c.step(d)
                    if (remaining.remove(n)) queue += n
                }
            }
            // On a size tie, the component found first is kept. An empty mask gives an empty
            // result.
            if (comp.size > best.size) best = comp
        }
        return ShapeMask(mask.rows, mask.cols, best, mask.name)
    }

    private fun crop(mask: ShapeMask): ShapeMask {
        if (mask.cells.isEmpty()) return mask
        var r0 = Int.MAX_VALUE
        var r1 = Int.MIN_VALUE
        var c0 = Int.MAX_VALUE
        var c1 = Int.MIN_VALUE
        for (c in mask.cells) {
            if (c.row < r0) r0 = c.row
            if (c.row > r1) r1 = c.row
            if (c.col < c0) c0 = c.col
            if (c.col > c1) c1 = c.col
        }
        // Example: cells in rows 3..5 and cols 2..4 shift to 0..2, giving a 3 by 3 mask.
        val cells = mask.cells.mapTo(HashSet()) { Cell(it.row - r0, it.col - c0) }
        return ShapeMask(r1 - r0 + 1, c1 - c0 + 1, cells, mask.name)
    }
}
