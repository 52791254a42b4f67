package com.ralmelin.arrowgo.engine

import kotlin.math.abs
import kotlin.random.Random

/**
 * Generates levels by covering a shape with snakes and then peeling them off one at a time.
 *
 * 1. **Partition.** Random-walk snake paths across the whole mask. Each walk is seeded at the
 *    most enclosed of a few randomly sampled free cells, so pockets get filled early.
 * 2. **Head.** Either end of a snake can be its head; its exit direction continues the body
 *    straight ahead.
 * 3. **Peel.** From the finished board, repeatedly remove a snake whose forward ray is clear -
 *    the reverse of solving. Among several candidates, snakes whose bodies touch the most
 *    already-peeled cells are preferred. Replaying the peel order forward solves the level.
 *
 * The result is hardened and re-verified with [EscapeSolver].
 */
object SnakeGenerator {

    data class GeneratedLevel(val board: BoardState, val solutionOrder: List<Int>)

    fun generate(
        mask: ShapeMask,
        lengths: IntRange,
        turnProb: Float,
        maxTurns: Int,
        rng: Random,
    ): GeneratedLevel? {
        val paths = partition(mask, lengths, turnProb, maxTurns, rng)
        val peeled = peel(mask, paths, rng) ?: return null
        return harden(mask, peeled)
    }

    // ---- Level hardening -------------------------------------------------------

    /**
     * The reverse of peeling is always solvable but often weak. Going from the last-peeled
     * snake backwards, a snake that can escape right away is reversed when the reversed snake
     * no longer escapes at once and the board stays solvable.
     */
    private fun harden(mask: ShapeMask, level: GeneratedLevel): GeneratedLevel? {
        var board = level.board
        // The pieces come from the unflipped board, but each id is visited once, so p is still
        // current when it is flipped.
        val lateFirst = level.solutionOrder.asReversed().mapNotNull { board.pieceById(it) }
        for (p in lateFirst) {
            if (!EscapeEngine.travel(board, p).escapes) continue
            val flipped = flip(p, mask) ?: continue
            val candidate = BoardState(
                mask,
                board.pieces.map { if (it.id == p.id) flipped else it },
            )
            // Reversing gains nothing if the flipped snake also leaves at once.
            if (EscapeEngine.travel(candidate, flipped).escapes) continue
            if (EscapeSolver.rate(candidate).solvable) board = candidate
        }
        // Flips can invalidate the peel order, so the order is solved again. The result is null
        // when the solver finds none.
        val order = EscapeSolver.solveOrder(board) ?: return null
        return GeneratedLevel(board, order)
    }

    /**
     * Reverse a snake so its old tail becomes the head, pointing away from its neighbour cell.
     * Requires the new head ray to be free of its own body.
     */
    private fun flip(p: Piece, mask: ShapeMask): Piece? {
        val body = p.body.reversed()     // tail .. head
        val head = body[0]
        val neck = body[1]
        val bodyDir = Direction.entries.firstOrNull {
            head.row - neck.row == it.dRow && head.col - neck.col == it.dCol
        } ?: return null
        val occupied = body.toHashSet()
        var c = head.step(bodyDir)
        // Only the snake's own body is checked here. Other snakes are left to the checks in
        // harden.
        while (mask.contains(c)) {
            if (c in occupied) return null
            c = c.step(bodyDir)
        }
        return Piece(p.id, bodyDir, body)
    }

    // ---- 1. Partition ----------------------------------------------------------

    private fun partition(
        mask: ShapeMask,
        lengths: IntRange,
        turnProb: Float,
        maxTurns: Int,
        rng: Random,
    ): List<MutableList<Cell>> {
        // A snake needs at least a head and a neck to define its exit direction.
        val minLen = maxOf(2, lengths.first)
        val maxLen = maxOf(minLen, lengths.last)
        val free = mask.cells.toHashSet()
        val paths = ArrayList<MutableList<Cell>>()
        val orphans = ArrayList<Cell>()

        while (free.isNotEmpty()) {
            // Pick the "most enclosed" of a few random free cells as the seed.
            var seed = free.first()
            var seedEnclosure = Int.MAX_VALUE
            // Samples are drawn with replacement. The first sample always replaces free.first(),
            // and ties keep the earlier pick.
            repeat(8) {
                val c = free.elementAt(rng.nextInt(free.size))
                val enclosure = freeNeighbours(c, free)
                if (enclosure < seedEnclosure) { seedEnclosure = enclosure; seed = c }
            }
            // With lengths 3..6, this gives 3 + nextInt(4), which is in 3..6.
            val target = minLen + rng.nextInt(maxLen - minLen + 1)
            val path = walk(seed, target, free, turnProb, maxTurns, rng)
            // The seed is always removed, so the loop ends.
            free.removeAll(path.toSet())
            if (path.size >= 2) paths.add(ArrayList(path))
            else orphans.add(seed) // a dead-end single cell: attach it to an adjacent path at the end
        }

        // Attach orphan cells to the first path end they touch; drop when impossible.
        for (orphan in orphans) {
            for (path in paths) {
                // The orphan touches an end, so the path stays contiguous and may grow past
                // maxLen. An orphan that touches no end stays uncovered.
                if (isAdjacent(orphan, path.first())) { path.add(0, orphan); break }
                if (isAdjacent(orphan, path.last())) { path.add(orphan); break }
            }
        }
        return paths
    }

    private fun isAdjacent(a: Cell, b: Cell): Boolean =
        abs(a.row - b.row) + abs(a.col - b.col) == 1

    private fun walk(
        start: Cell,
        target: Int,
        free: MutableSet<Cell>,
        turnProb: Float,
        maxTurns: Int,
        rng: Random,
    ): List<Cell> {
        val path = ArrayList<Cell>(target)
        val used = HashSet<Cell>(target * 2)
        path.add(start); used.add(start)
        var dir: Direction? = null
        var turns = 0
        while (path.size < target) {
            val cur = path.last()
            val wantTurn = dir != null && turns < maxTurns && rng.nextFloat() < turnProb

            var bestDir: Direction? = null
            var bestScore = Float.NEGATIVE_INFINITY
            for (d in Direction.entries) {
                // Once maxTurns is reached, only the current direction is allowed.
                if (dir != null && d != dir && turns >= maxTurns) continue
                val nb = cur.step(d)
                if (nb !in free || nb in used) continue
                var score = rng.nextFloat()              // jitter
                // The 1.2 bonus exceeds any jitter gap, which is under 1. So a move that matches
                // the turn decision always beats one that doesn't. When wantTurn is false, going
                // straight with 0.1 + 1.2 beats turning with 0.99.
                if (dir != null && (d != dir) == wantTurn) score += 1.2f   // honour the turn decision
                if (score > bestScore) { bestScore = score; bestDir = d }
            }
            // The path may end shorter than target, possibly as just the seed.
            val chosen = bestDir ?: break               // boxed in: stop early
            if (dir != null && chosen != dir) turns++
            dir = chosen
            val nb = cur.step(chosen)
            path.add(nb); used.add(nb)
        }
        return path
    }

    private fun freeNeighbours(c: Cell, free: Set<Cell>, used: Set<Cell> = emptySet()): Int {
        var n = 0
        for (d in Direction.entries) {
            val nb = c.step(d)
            if (nb in free && nb !in used) n++
        }
        return n
    }

    // ---- 2 + 3. Heads and peeling ----------------------------------------------

    private fun peel(mask: ShapeMask, paths: List<List<Cell>>, rng: Random): GeneratedLevel? {
        val remaining = paths.indices.toMutableSet()
        // This holds only snakes not yet peeled. Removing cells on peel is what lets later rays
        // pass over them.
        val owner = HashMap<Cell, Int>(mask.size * 2)
        paths.forEachIndexed { i, p -> for (c in p) owner[c] = i }

        val solution = ArrayList<Piece>(paths.size)
        val alreadyOut = HashSet<Cell>(mask.size * 2)

        while (remaining.isNotEmpty()) {
            val withWall = ArrayList<Piece>()   // prefer snakes whose head still has shape cells ahead
            val anyOpen = ArrayList<Piece>()
            for (id in remaining) {
                val path = paths[id]
                // Both orientations can qualify, so one snake may appear twice in the pool.
                headConfig(path, reverse = false)?.let { (head, dir) ->
                    if (rayFree(head, dir, mask, owner)) {
                        val piece = Piece(id, dir, path)
                        if (mask.contains(head.step(dir))) withWall.add(piece) else anyOpen.add(piece)
                    }
                }
                headConfig(path, reverse = true)?.let { (head, dir) ->
                    if (rayFree(head, dir, mask, owner)) {
                        // The body is copied head-first, matching the forward orientation.
                        val piece = Piece(id, dir, path.asReversed().toList())
                        if (mask.contains(head.step(dir))) withWall.add(piece) else anyOpen.add(piece)
                    }
                }
            }
            // Snakes with a mask cell right ahead of the head are chosen first. Snakes whose head
            // is already on the border are used only when no such candidate exists.
            val pool = withWall.ifEmpty { anyOpen }
            if (pool.isEmpty()) return null  // no snake can leave: dead end

            // Among candidates, prefer bodies that touch the most already-peeled cells,
            // with a random tie-breaker.
            val chosen = pool.maxByOrNull { piece ->
                rng.nextInt(1000) + 1000 * (piece.body.sumOf { c -> Direction.entries.count { d -> c.step(d) in alreadyOut } })
            }!!
            // The pick above scores touching sides times 1000 plus a jitter of 0..999, so jitter
            // only breaks ties. For example, 2 touches with jitter 999 scores 2999, which loses to
            // 3 touches with jitter 0 at 3000.
            solution.add(chosen)
            remaining.remove(chosen.id)
            for (c in chosen.body) {
                owner.remove(c)
                alreadyOut.add(c)
            }
        }

        // Pieces are stored in id order, and the escape order is kept separately.
        val board = BoardState(mask, solution.sortedBy { it.id })  // id order = original piece order
        return GeneratedLevel(board, solution.map { it.id })
    }

    /** Head cell and the extension direction for a walk-ordered path, in either orientation. */
    private fun headConfig(path: List<Cell>, reverse: Boolean): Pair<Cell, Direction>? {
        val head: Cell
        val prev: Cell
        if (!reverse) { head = path[0]; prev = path[1] } else { head = path[path.size - 1]; prev = path[path.size - 2] }
        for (dir in Direction.entries) {
            if (head.row - prev.row == dir.dRow && head.col - prev.col == dir.dCol) return head to dir
        }
        return null
    }

    private fun rayFree(head: Cell, dir: Direction, mask: ShapeMask, owner: Map<Cell, Int>): Boolean {
        var c = head.step(dir)
        // The scan ends at the first cell outside the mask.
        while (mask.contains(c)) {
            if (c in owner) return false
            c = c.step(dir)
        }
        return true
    }
}
