package com.ralmelin.arrowgo.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineRulesTest {

    private fun row(cols: Int) =
        ShapeMask(1, cols, (0 until cols).mapTo(HashSet()) { Cell(0, it) }, "Row")

    @Test
    fun rayIsBlockedByAnotherPieceAndFreeOnceItLeaves() {
        // 0 = runner heading right from col 1, 1 = blocker at cols 4..5 also heading right.
        val runner = Piece(0, Direction.RIGHT, listOf(Cell(0, 1), Cell(0, 0)))
        val blocker = Piece(1, Direction.RIGHT, listOf(Cell(0, 5), Cell(0, 4)))
        val board = BoardState(row(6), listOf(runner, blocker))

        assertEquals(EscapeEngine.Travel(false, 0, 2), EscapeEngine.travel(board, runner))
        assertEquals(listOf(1), EscapeEngine.escapablePieces(board))
        assertEquals(EscapeEngine.Travel(true, 4, 0), EscapeEngine.travel(board.without(1), runner))
    }

    @Test
    fun facingPiecesAreUnsolvable() {
        val board = BoardState(row(4), listOf(
            Piece(0, Direction.RIGHT, listOf(Cell(0, 1), Cell(0, 0))),
            Piece(1, Direction.LEFT, listOf(Cell(0, 2), Cell(0, 3))),
        ))
        val rating = EscapeSolver.rate(board)
        assertFalse(rating.solvable)
        assertEquals(1f, rating.maxLockedRatio)
        assertNull(EscapeSolver.solveOrder(board))
    }

    @Test
    fun finishKeepsTheLargestRegionCropped() {
        val cells = setOf(Cell(0, 0), Cell(0, 1), Cell(3, 2), Cell(4, 2), Cell(4, 3))
        val mask = Masks.finish(ShapeMask(5, 5, cells, "Two"))
        assertEquals(2, mask.rows)
        assertEquals(2, mask.cols)
        assertEquals(setOf(Cell(0, 0), Cell(1, 0), Cell(1, 1)), mask.cells)
        assertEquals("Two", mask.name)
    }

    @Test
    fun eachShapeKindBuildsOneConnectedRegion() {
        val kinds = listOf(
            BitmapShape("Hook", arrayOf("##..##", "#....#", "######")),
            BlobShape(),
            ShapeCatalog.disc,
        )
        for (shape in kinds) for (cols in listOf(12, 30)) {
            val mask = shape.build(cols, 5L)
            assertTrue(shape.name, mask.size > 0)
            assertEquals(shape.name, mask.size, Masks.largestComponent(mask).size)
            assertTrue(shape.name,
                mask.cells.all { it.row in 0 until mask.rows && it.col in 0 until mask.cols })
        }
    }
}
