/*
 * Drives the game screen through MainActivity under Robolectric with an emptied DataStore, so each
 * test starts as a new player. Tests click lobby buttons by their text and wait until
 * GameViewModel's ui state holds the mode's board. They then tap pieces at screen coordinates
 * worked out from the board layout and read the results back from the view model. settle and await
 * pump the compose rule with short real sleeps, and idleFor also advances the main looper that
 * runs the Rush timer. The fresh rule is chained outside the compose rule, so the store is cleared
 * before the activity starts.
 */
package com.ralmelin.arrowgo.ui.game

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralmelin.arrowgo.ArrowGoApp
import com.ralmelin.arrowgo.MainActivity
import com.ralmelin.arrowgo.data.dataStore
import com.ralmelin.arrowgo.engine.EscapeEngine
import com.ralmelin.arrowgo.engine.GameMode
import com.ralmelin.arrowgo.game.GameViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.min

/** Issue 5: the game screen, started from MainActivity with a new player. */
@RunWith(AndroidJUnit4::class)
class GameScreenTest {
    private val fresh = object : ExternalResource() {
        override fun before() = runBlocking {
            ApplicationProvider.getApplicationContext<ArrowGoApp>().dataStore.edit { it.clear() }; Unit
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(fresh).around(rule)

    /**
     * ViewModelProvider on the same activity returns the activity-scoped instance the screen uses,
     * so reads through vm and ui see the live state.
     */
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    private val ui get() = vm.ui.value

    /**
     * Four rounds of a 20 ms sleep and an idle wait give work posted from other threads time to
     * land before the next assertion.
     */
    private fun settle() = repeat(4) { Thread.sleep(20); rule.waitForIdle() }

    private fun await(what: String, done: () -> Boolean) {
        // Polls up to 500 times at 20 ms, about ten seconds of real time, and then fails with the
        // given description.
        repeat(500) { if (done()) return; Thread.sleep(20); rule.waitForIdle() }
        throw AssertionError("never: $what")
    }

    /** Runs the view model's clock (the Rush timer and its board swaps). */
    private fun idleFor(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); settle() }

    private fun open(vararg clicks: String, mode: GameMode) {
        clicks.forEach { rule.onNodeWithText(it).performClick(); settle() }
        // The mode, a board and loading being off must all hold together, so assertions never run
        // against a level that is still being built.
        await("$mode board") { ui.level?.mode == mode && ui.board != null && !ui.loading }
        settle()
    }

    /** The board canvas: between the top bar + progress track and the action row (or the screen's end in Rush). */
    private fun boardRect(): Rect {
        val dp = rule.density.density
        fun bounds(text: String) = rule.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot
        val back = rule.onNodeWithContentDescription("Back").fetchSemanticsNode().boundsInRoot
        // Rush shows a "score " counter and the other modes an "… of N" counter, and the lower of
        // that counter and the back button sets the top edge.
        val counter = bounds(if (ui.level?.mode == GameMode.RUSH) "score " else "of ")
        val top = maxOf(back.bottom, counter.bottom) + 26 * dp
        val bottom = if (ui.level?.mode == GameMode.RUSH) {
            val inset = ViewCompat.getRootWindowInsets(rule.activity.window.decorView)
                ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
            // Rush has no action row, so the bottom is the root's bottom less the system bar inset
            // and an 8 dp margin.
            rule.onRoot().fetchSemanticsNode().boundsInRoot.bottom - inset - 8 * dp
        } else bounds("Restart").top - 20 * dp
        val width = rule.onRoot().fetchSemanticsNode().boundsInRoot.width
        return Rect(6 * dp, top, width - 6 * dp, bottom)
    }

    /** Taps the piece's head cell on screen, as GameBoard maps cells. */
    private fun tapPiece(id: Int) {
        val board = ui.board!!
        val head = board.pieceById(id)!!.head
        val r = boardRect()
        val cols = board.mask.cols; val rows = board.mask.rows
        // The cell size leaves 1.6 cells of margin on each axis. For example, a 300 by 500 px rect
        // with 5 columns and 8 rows gives min(300/6.6, 500/9.6) = min(45.45, 52.08), about 45.45
        // px.
        val cell = min(r.width / (cols + 1.6f), r.height / (rows + 1.6f))
        // The grid is centred in the rect, and the tap lands mid-cell: the left edge, plus half
        // the unused width, plus (col + 0.5) cells, and the same for rows.
        val at = Offset(r.left + (r.width - cols * cell) / 2f + (head.col + 0.5f) * cell,
            r.top + (r.height - rows * cell) / 2f + (head.row + 0.5f) * cell)
        rule.onRoot().performTouchInput { click(at) }
        // Past the double-tap window, so the next tap is a tap of its own.
        rule.mainClock.advanceTimeBy(400)
        settle()
    }

    /**
     * Takes the first piece that EscapeEngine says can leave now; first throws if no piece can.
     */
    private fun freePiece() = ui.board!!.let { b -> b.pieces.first { EscapeEngine.canEscape(b, it) }.id }

    private fun clearBoard() {
        // Tapping in solutionOrder empties the board, and pieces already gone, such as one freed
        // earlier in a test, are skipped.
        for (id in ui.level!!.solutionOrder) if (ui.board?.pieceById(id) != null) tapPiece(id)
    }

    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    @Test fun aBoardShowsForJourneyExpertZenAndDaily() {
        listOf(
            Triple(listOf("Play  ➜"), GameMode.JOURNEY, "Level 1"),
            Triple(listOf("Expert"), GameMode.EXPERT, "Expert 1"),
            Triple(listOf("Zen"), GameMode.ZEN, "Zen"),
            Triple(listOf("Daily", "Play today's challenge"), GameMode.DAILY, "Daily Challenge"),
        ).forEach { (clicks, mode, title) ->
            open(*clicks.toTypedArray(), mode = mode)
            shows(title)
            shows("of ${ui.total}")
            assertTrue(ui.total > 0)
            rule.onNodeWithContentDescription("Back").performClick(); settle()
            // Daily opens through its own screen first, so two Backs are needed to get back to the
            // lobby.
            if (mode == GameMode.DAILY) { rule.onNodeWithContentDescription("Back").performClick(); settle() }
        }
    }

    @Test fun aTapOnAFreeArrowSlidesItOutAndLowersTheCount() {
        open("Play  ➜", mode = GameMode.JOURNEY)
        val id = freePiece()
        tapPiece(id)
        assertEquals(null, ui.board!!.pieceById(id))
        // Each freed piece lowers remaining by exactly one, and the on-screen count must match it.
        assertEquals(ui.total - 1, ui.remaining)
        rule.onNodeWithText("${ui.total - 1}").assertExists()
    }

    @Test fun aBlockedTapShakesAndLosesTheThirdStar() {
        open("Expert", mode = GameMode.EXPERT)
        // Picks a piece that cannot escape yet, so the tap is refused and counted as blocked.
        val id = ui.board!!.let { b -> b.pieces.first { !EscapeEngine.canEscape(b, it) }.id }
        tapPiece(id)
        assertNotNull(ui.board!!.pieceById(id))
        assertEquals(1, ui.blocked)
        clearBoard()
        shows("Level Cleared!")
        // One blocked tap costs the third star, so the clear scores two.
        assertEquals(2, ui.stars)
    }

    @Test fun clearingShowsTheWinCardWhoseReplayAndNextWork() {
        open("Play  ➜", mode = GameMode.JOURNEY)
        clearBoard()
        shows("Level Cleared!")
        rule.onNodeWithText("Replay").performClick(); settle()
        rule.onNodeWithText("Level Cleared!").assertDoesNotExist()
        // Replay puts every piece back, so remaining equals total again.
        assertEquals(ui.total, ui.remaining)
        clearBoard()
        rule.onNodeWithText("Next  ➜").performClick()
        await("level 2") { ui.level?.number == 2 && !ui.loading }
        settle()
        shows("Level 2")
        // Level 2 of the tutorial teaches the blocking rule.
        shows("Arrows pointing at others are blocked")
    }

    @Test fun clearingTheDailyShowsDoneWhichLeaves() {
        open("Daily", "Play today's challenge", mode = GameMode.DAILY)
        clearBoard()
        shows("Challenge Complete!")
        rule.onNodeWithText("Next  ➜").assertDoesNotExist()
        rule.onNodeWithText("Done").performClick(); settle()
        shows("current streak")
    }

    @Test fun restartGivesTheStartingBoard() {
        open("Play  ➜", mode = GameMode.JOURNEY)
        tapPiece(freePiece())
        rule.onNodeWithText("Restart").performClick(); settle()
        assertEquals(ui.level!!.board.pieces.map { it.id }, ui.board!!.pieces.map { it.id })
        assertEquals(0, ui.taps)
        rule.onNodeWithText("${ui.total}").assertExists()
    }

    @Test fun hintGlowsTheNextSolutionArrow() {
        open("Expert", mode = GameMode.EXPERT)
        rule.onNodeWithText("Hint").performClick()
        // The wait ends only when the glowing piece is set and the player's stored hint count
        // reads 2, because the DataStore write lands apart from the glow.
        await("a hint spent") { ui.hintPieceId != null && vm.player.value.hints == 2 }
        assertEquals(ui.level!!.solutionOrder.first(), ui.hintPieceId)
        assertEquals(1, ui.hintsUsed)
    }

    @Test fun wandFiresUpToFiveArrows() {
        open("Expert", mode = GameMode.EXPERT)
        val before = ui.remaining
        rule.onNodeWithText("Wand").performClick()
        // The wand is paid in the DataStore first, then fires one arrow every 150 ms.
        await("five arrows fired") { rule.mainClock.advanceTimeBy(150); ui.remaining == before - min(5, before) }
        // A further second of clock time shows that no sixth arrow fires.
        rule.mainClock.advanceTimeBy(1_000); settle()
        assertEquals(before - min(5, before), ui.remaining)
        await("the wand spent") { vm.player.value.wands == 0 }
    }

    @Test fun levelOneOfANewPlayerShowsTheTutorial() {
        open("Play  ➜", mode = GameMode.JOURNEY)
        shows("Tap the glowing arrow")
        assertEquals(ui.level!!.solutionOrder.first(), ui.hintPieceId)
    }

    @Test fun rushCountsDownAddsBoardsAndEndsInItsCard() {
        open("Rush", mode = GameMode.RUSH)
        shows("90s")
        idleFor(5_000)
        val left = vm.rush.value.seconds
        // After 5 s of looper time, the 90 s timer should read 85, and the range 80..86 allows for
        // extra ticks from the settle rounds.
        assertTrue(left in 80..86)
        shows("${left}s")
        clearBoard()
        idleFor(300)
        // In Rush the next board keeps level number 1, and progress shows up in the score instead.
        await("second rush board") { ui.level?.number == 1 && !ui.loading }
        shows("score 1")
        // 100 s of looper time is more than the remaining clock, so the session ends and its
        // result card appears.
        idleFor(100_000)
        shows("NEW BEST!")
        shows("PLAY AGAIN")
        rule.onNodeWithText("PLAY AGAIN", substring = true).performClick(); settle()
        shows("90s")
    }
}
