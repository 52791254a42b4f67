/*
 * Checks that every level generator in LevelFactory yields a board that EscapeSolver rates
 * solvable, and that a second call with the same input rebuilds an identical level. Each test
 * passes a generator lambda to one shared helper. The helper builds the level twice and compares
 * the shape name, mask cells, pieces and solution order.
 */
package com.ralmelin.arrowgo.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LevelFactoryTest {

    /** [make] gives a board the solver clears, and the same board when called again. */
    private fun assertSolvableAndRepeatable(make: () -> Level): Level {
        val level = make()
        // A second build from the same lambda, compared field by field, shows the generator
        // depends only on its arguments and not on call order or hidden state.
        val again = make()
        assertTrue("${level.mode} ${level.number} ${level.shapeName}",
            EscapeSolver.rate(level.board).solvable)
        assertEquals(level.shapeName, again.shapeName)
        assertEquals(level.board.mask.cells, again.board.mask.cells)
        assertEquals(level.board.pieces, again.board.pieces)
        assertEquals(level.solutionOrder, again.solutionOrder)
        return level
    }

    @Test
    fun journeyPlaysEveryShapeOfEveryChapter() {
        val played = HashSet<String>()
        // One chapter past the last family checks that chapters start over.
        for (chapter in 0..ShapeCatalog.families.size) {
            for (i in ShapeCatalog.familyForChapter(chapter).shapes.indices) {
                // Levels count from 1 with 20 per chapter, so chapter 1, shape index 0 is level
                // 21, and ShapeCatalog.forLevel must map that number back to the same shape.
                val n = chapter * 20 + i + 1
                val level = assertSolvableAndRepeatable { LevelFactory.journey(n) }
                assertEquals(ShapeCatalog.forLevel(n).name, level.shapeName)
                played += level.shapeName
            }
        }
        // Every shape of every family must turn up at least once, so a shape that no chapter
        // number reaches fails here.
        assertEquals(ShapeCatalog.families.flatMap { it.shapes }.map { it.name }.toSet(), played)
    }

    @Test
    fun expertLevel() {
        assertSolvableAndRepeatable { LevelFactory.expert(37) }
    }

    @Test
    fun dailyPuzzle() {
        assertSolvableAndRepeatable { LevelFactory.daily(20_011L) }
    }

    @Test
    fun rushSession() {
        for (i in 0 until 4) assertSolvableAndRepeatable { LevelFactory.rush(1234L, i) }
    }

    @Test
    fun zenSession() {
        for (i in 0 until 4) assertSolvableAndRepeatable { LevelFactory.zen(99L, i) }
    }
}
