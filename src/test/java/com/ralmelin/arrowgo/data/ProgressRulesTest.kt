package com.ralmelin.arrowgo.data

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.arrowgo.ArrowGoApp
import com.ralmelin.arrowgo.engine.EscapeEngine
import com.ralmelin.arrowgo.engine.GameMode
import com.ralmelin.arrowgo.game.GameViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Issue 4's rules, through the app's own repository and GameViewModel on the real DataStore. */
@RunWith(RobolectricTestRunner::class)
class ProgressRulesTest {
    private val app = ApplicationProvider.getApplicationContext<ArrowGoApp>()
    private val repo = app.repository

    @Before fun freshStore() = awaitOnMain { app.dataStore.edit { it.clear() }; Unit }

    /** Leaves no edit waiting on this test's main looper for the next test. */
    @After fun settle() = repeat(2) { awaitOnMain { app.dataStore.edit { } } }

    private fun state() = awaitOnMain { repo.state.first() }

    /** Runs the main looper until [done] holds for the saved state (work also runs off-main). */
    private fun awaitState(done: (PlayerState) -> Boolean): PlayerState {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            state().let { if (done(it)) return it }
            Thread.sleep(10)
        }
        throw AssertionError("state never matched: ${state()}")
    }

    /** A GameViewModel whose player flow is collected, as the game screen does, with a board loaded. */
    private fun game(mode: GameMode, number: Int): GameViewModel {
        val vm = GameViewModel(app)
        vm.viewModelScope.launch { vm.player.collect {} }
        vm.ensureLoaded(mode, number)
        awaitBoard(vm)
        return vm
    }

    private fun awaitBoard(vm: GameViewModel) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (vm.ui.value.board != null && !vm.ui.value.loading) return
            Thread.sleep(10)
        }
        throw AssertionError("board never loaded")
    }

    private fun clear(vm: GameViewModel) {
        for (id in vm.ui.value.level!!.solutionOrder) if (vm.ui.value.board?.pieceById(id) != null) vm.tap(id)
    }

    private fun tapBlocked(vm: GameViewModel, times: Int) {
        val board = vm.ui.value.board!!
        val p = board.pieces.first { !EscapeEngine.canEscape(board, it) }
        repeat(times) { vm.tap(p.id) }
    }

    @Test fun journeyClearSavesStarsNeverLowerNextLevelCoinsAndStats() {
        val vm = game(GameMode.JOURNEY, 12)
        val pieces = vm.ui.value.total
        clear(vm)
        val first = awaitState { it.levelsCleared == 1 }
        assertEquals(3, first.starsFor(12))
        assertEquals(13, first.journeyLevel)
        assertEquals(50 + 28, first.coins)
        assertEquals(pieces.toLong(), first.arrowsEscaped)
        assertEquals(1, first.perfectClears)

        vm.restart()
        tapBlocked(vm, 100)
        clear(vm)
        val again = awaitState { it.levelsCleared == 2 }
        assertEquals(3, again.starsFor(12))
        assertEquals(13, again.journeyLevel)
        assertEquals(50 + 28 + 16, again.coins)
    }

    @Test fun starsAreThreeTwoOneAndNeverThreeAfterAWand() {
        val vm = game(GameMode.JOURNEY, 12)
        clear(vm)
        assertEquals(3, vm.ui.value.stars)

        vm.restart(); tapBlocked(vm, 1); clear(vm)
        assertEquals(2, vm.ui.value.stars)

        vm.restart(); tapBlocked(vm, maxOf(2, vm.ui.value.total / 8) + 1); clear(vm)
        assertEquals(1, vm.ui.value.stars)

        vm.restart()
        val fired = awaitOnMain { vm.tryUseWand() }
        fired.forEach { vm.autoFire(it) }
        clear(vm)
        assertEquals(2, vm.ui.value.stars)
    }

    @Test fun dailyClearMarksTheDayAndPays40OnceThen5() {
        val day = Streaks.todayEpochDay()
        val vm = game(GameMode.DAILY, day.toInt())
        clear(vm)
        val first = awaitState { it.levelsCleared == 1 }
        assertEquals(setOf(day), first.clearedDailyDays)
        assertEquals(50 + 40, first.coins)

        vm.restart(); clear(vm)
        assertEquals(50 + 40 + 5, awaitState { it.levelsCleared == 2 }.coins)
    }

    @Test fun hintsAndWandsSpendABagThenCoinsAndRefuseWithNeither() {
        val vm = game(GameMode.JOURNEY, 12)
        val hint = { awaitOnMain { vm.tryUseHint() } }
        val wand = { awaitOnMain { vm.tryUseWand() } }
        repeat(3) { assertTrue(hint()) }
        assertEquals(0 to 50, state().let { it.hints to it.coins })
        assertTrue(hint())
        assertTrue(hint())
        assertEquals(0, state().coins)
        assertFalse(hint())
        assertEquals(0 to 0, state().let { it.hints to it.coins })

        assertTrue(wand().isNotEmpty())
        assertEquals(0, state().wands)
        assertTrue(wand().isEmpty())
        awaitOnMain { repo.recordCasualClear(70, 0, 0, 0, 0) }
        assertTrue(wand().isNotEmpty())
        assertEquals(0 to 10, state().let { it.wands to it.coins })
    }

    @Test fun themesUnlockOnlyWhenOwnedOrAffordable() {
        val unlock = { id: String, price: Int -> awaitOnMain { repo.unlockTheme(id, price) } }
        assertTrue(unlock("paper", 500))
        assertFalse(unlock("midnight", 150))
        assertEquals(50 to setOf("paper"), state().let { it.coins to it.unlockedThemes })

        awaitOnMain { repo.recordCasualClear(150, 0, 0, 0, 0) }
        assertTrue(unlock("midnight", 150))
        assertTrue(unlock("midnight", 150))
        assertEquals(50 to setOf("paper", "midnight"), state().let { it.coins to it.unlockedThemes })
    }

    @Test fun rushThatRunsOutRecordsBestScoreAndCoins() {
        val vm = game(GameMode.RUSH, 1)
        clear(vm)
        assertEquals(1, vm.rush.value.score)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95))
        assertTrue(vm.rush.value.over)
        val after = awaitState { it.rushBestScore == 1 }
        assertEquals(50 + 3, after.coins)
    }
}
