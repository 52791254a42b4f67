package com.ralmelin.arrowgo.game

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.arrowgo.ArrowGoApp
import com.ralmelin.arrowgo.data.PlayerState
import com.ralmelin.arrowgo.data.ProgressRepository
import com.ralmelin.arrowgo.engine.EscapeEngine
import com.ralmelin.arrowgo.engine.GameMode
import com.ralmelin.arrowgo.engine.Level
import com.ralmelin.arrowgo.engine.LevelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * Game screen state.
 *  - JOURNEY  -> numbered levels, scored with stars (3/2/1).
 *  - EXPERT   -> numbered levels, scored with stars (3/2/1).
 *  - ZEN      -> endless generated levels, no stars.
 *  - DAILY    -> one level per day number.
 *  - RUSH     -> 90s timed boards; clear to extend, score boards, earn coins.
 */
class GameViewModel(app: Application) : AndroidViewModel(app) {

    private val repo: ProgressRepository = (app as ArrowGoApp).repository

    val player: StateFlow<PlayerState> = repo.state.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), PlayerState()
    )

    private val _ui = MutableStateFlow(GameUi())
    val ui: StateFlow<GameUi> = _ui.asStateFlow()

    private val _rush = MutableStateFlow(RushState())
    val rush: StateFlow<RushState> = _rush.asStateFlow()

    private var mode: GameMode = GameMode.JOURNEY
    private var number: Int = 1

    // Per-mode run state
    private var lastEscapeAt: Long = 0L
    private var maxCombo = 0
    private var usedWand = false
    private var recorded = false
    private var currentKey: String? = null   // "mode:number" currently loaded, for idempotent re-entry
    // Boards generated ahead of time off the main thread, keyed by "mode:number".
    private val cache = ConcurrentHashMap<String, Level>()
    private var prefetchJob: Job? = null

    // Rush loop
    private var rushJob: Job? = null
    private var rushIndex = 0
    private var rushArrows = 0
    private var rushMaxCombo = 0

    private val zenSeed = System.currentTimeMillis()
    /**
     * The XOR keeps the Rush seed different from the Zen seed taken at the same moment.
     */
    private val rushSeed = System.currentTimeMillis() xor 0x5175L

    /** Idempotent entry point.
     *  Only reloads when the requested mode/number differs from the loaded one. */
    fun ensureLoaded(mode: GameMode, number: Int) {
        // Rush ignores the requested number: an active run is never restarted, and only an
        // inactive one starts a fresh run from board 0.
        if (mode == GameMode.RUSH) {
            if (!_rush.value.active) startRush()
            return
        }
        // Re-entering with the same mode and number keeps the current board and its counters.
        if (currentKey == key(mode, number)) return
        load(mode, number)
    }

    fun load(mode: GameMode, number: Int) {
        this.mode = mode
        this.number = number
        // The key is set before generation finishes, so a repeated ensureLoaded during generation
        // does not start a second load.
        currentKey = key(mode, number)
        _ui.value = GameUi(loading = true)
        resetRunCounters()
        viewModelScope.launch {
            // A prefetched board is taken out of the cache, so each cached board is used at most
            // once; otherwise generation runs off the main thread.
            val level = cache.remove(key(mode, number))
                ?: withContext(Dispatchers.Default) { generate(mode, number) }
            // A later load that started meanwhile owns the screen; this board is dropped.
            if (currentKey != key(mode, number)) return@launch
            // Commit the board (loading=false + level + board), then warm the next board off-main.
            _ui.value = GameUi(loading = false, level = level, board = level.board)
            // Prefetching number + 1 makes next() and the following Rush board appear without a
            // generating pause.
            prefetch(mode, number + 1)
        }
    }

    fun restart() {
        val cur = _ui.value.level ?: return
        resetRunCounters()
        // The level's starting board is restored, and all counters begin again.
        _ui.value = GameUi(loading = false, level = cur, board = cur.board)
    }

    fun next() {
        if (mode == GameMode.DAILY || mode == GameMode.RUSH) return
        load(mode, number + 1)
    }

    // ---------------- Rush ----------------

    fun startRush() {
        rushIndex = 0
        rushArrows = 0
        rushMaxCombo = 0
        _rush.value = RushState(active = true, over = false, timeLeftMs = RUSH_MS, score = 0)
        load(GameMode.RUSH, 0)
        rushJob?.cancel()
        rushJob = viewModelScope.launch {
            var last = SystemClock.uptimeMillis()
            while (true) {
                delay(50)
                val now = SystemClock.uptimeMillis()
                // Time left drops by the measured elapsed time rather than a fixed 50 ms, since
                // delay can overshoot.
                val dt = now - last
                last = now
                val r = _rush.value
                // endRush sets active to false, which stops this loop on its next tick.
                if (!r.active) break
                val left = (r.timeLeftMs - dt).coerceAtLeast(0)
                _rush.value = r.copy(timeLeftMs = left)
                if (left == 0L) { endRush(); break }
            }
        }
    }

    private fun onRushBoardCleared() {
        val r = _rush.value
        if (!r.active) return
        _rush.value = r.copy(score = r.score + 1, timeLeftMs = r.timeLeftMs + RUSH_BONUS_MS)
        rushIndex += 1
        // The index is captured now, so a later increment cannot change which board this delayed
        // load opens.
        val nextIdx = rushIndex
        viewModelScope.launch {
            delay(190) // short pause before swapping boards
            // If the run ended during the pause, no further board is loaded.
            if (_rush.value.active) load(GameMode.RUSH, nextIdx)
        }
    }

    private fun endRush() {
        val r = _rush.value
        // The over flag makes the result and coins get recorded only once per run.
        if (r.over) return
        // For example, 12 boards cleared give 36 coins.
        val coins = r.score * RUSH_COINS_PER_BOARD
        _rush.value = r.copy(active = false, over = true, coinsEarned = coins)
        // Values are copied before the launch because a new run resets the rush counters.
        val score = r.score
        val arrows = rushArrows
        val combo = rushMaxCombo
        viewModelScope.launch {
            repo.recordRushResult(score, coins, arrows, combo)
        }
    }

    // ---------------- internals ----------------

    private fun resetRunCounters() {
        lastEscapeAt = 0L
        maxCombo = 0
        usedWand = false
        recorded = false
    }

    private fun key(mode: GameMode, number: Int) = "$mode:$number"

    // Builds the level for a mode; also run off the main thread.
    private fun generate(mode: GameMode, number: Int): Level = when (mode) {
        GameMode.JOURNEY -> LevelFactory.journey(number)
        GameMode.EXPERT -> LevelFactory.expert(number)
        GameMode.ZEN -> LevelFactory.zen(zenSeed, number)
        GameMode.DAILY -> LevelFactory.daily(number.toLong())
        GameMode.RUSH -> LevelFactory.rush(rushSeed, number)
    }

    // Kick off generation of the next board in the background; it lands in [cache]
    // so [load] picks it up instantly. Daily boards are not prefetched.
    private fun prefetch(mode: GameMode, number: Int) {
        if (mode == GameMode.DAILY) return
        val k = key(mode, number)
        if (cache.containsKey(k)) return
        // Only the latest prefetch is kept; a newer request cancels the previous one.
        prefetchJob?.cancel()
        prefetchJob = viewModelScope.launch(Dispatchers.Default) {
            cache[k] = generate(mode, number)
        }
    }

    // ---------------- Tap / scoring ----------------

    fun tap(id: Int): TapOutcome = fire(id, countsAsTap = true)

    /** Fire an arrow without it counting as a manual tap (hint / wand). */
    fun autoFire(id: Int): TapOutcome = fire(id, countsAsTap = false)

    private fun fire(id: Int, countsAsTap: Boolean): TapOutcome {
        val s = _ui.value
        val board = s.board ?: return TapOutcome.Ignored
        if (s.cleared) return TapOutcome.Ignored
        val p = board.pieceById(id) ?: return TapOutcome.Ignored
        val t = EscapeEngine.travel(board, p)

        if (!t.escapes) {
            _ui.value = s.copy(
                taps = s.taps + if (countsAsTap) 1 else 0,
                blocked = s.blocked + if (countsAsTap) 1 else 0,
                combo = 0
            )
            return TapOutcome.Blocked(p, t)
        }

        val newBoard = board.without(id)
        val now = SystemClock.uptimeMillis()
        // An escape within 2.2 s of the previous one extends the combo; a blocked shot resets it
        // to 0.
        val combo = if (now - lastEscapeAt <= 2_200) s.combo + 1 else 1
        lastEscapeAt = now
        maxCombo = max(maxCombo, combo)
        if (mode == GameMode.RUSH) {
            rushArrows += 1
            rushMaxCombo = max(rushMaxCombo, combo)
        }

        var next = s.copy(
            board = newBoard,
            taps = s.taps + if (countsAsTap) 1 else 0,
            combo = combo,
            hintPieceId = if (s.hintPieceId == id) null else s.hintPieceId
        )

        if (newBoard.isCleared) {
            // Rush boards are never marked cleared; the score and time bonus are applied and the
            // next board is loaded instead.
            if (mode == GameMode.RUSH) {
                onRushBoardCleared()
            } else {
                val stars = computeStars(next)
                val coins = coinsFor(stars)
                next = next.copy(cleared = true, stars = stars, coinsEarned = coins)
                record(next, stars, coins)
            }
        }
        _ui.value = next
        return TapOutcome.Escaped(p, t)
    }

    private fun computeStars(s: GameUi): Int {
        if (mode != GameMode.JOURNEY && mode != GameMode.EXPERT) return 0
        val par = s.total
        return when {
            // Three stars need no blocked taps, no paid hints and no wand.
            s.blocked == 0 && s.hintsUsed == 0 && !usedWand -> 3
            // For example, a total of 40 allows up to 5 blocked taps for 2 stars, and a total of
            // 10 allows 2.
            s.blocked <= max(2, par / 8) -> 2
            else -> 1
        }
    }

    private fun coinsFor(stars: Int): Int = when (mode) {
        // For example, 3 stars pay 28 coins in Journey and 40 in Expert.
        GameMode.JOURNEY -> 10 + stars * 6
        GameMode.EXPERT -> 16 + stars * 8
        // Daily pays a one-time bonus the first time that challenge day is cleared;
        // re-solving a cleared day pays the Zen amount.
        GameMode.DAILY -> if (number.toLong() !in player.value.clearedDailyDays) 40 else 5
        GameMode.ZEN -> 5
        GameMode.RUSH -> 0
    }

    private fun record(s: GameUi, stars: Int, coins: Int) {
        // The flag is reset by restart and load, so each run records at most one clear.
        if (recorded) return
        recorded = true
        viewModelScope.launch {
            when (mode) {
                GameMode.JOURNEY -> {
                    repo.recordJourneyClear(number, stars, coins, s.total, s.taps, s.blocked, maxCombo)
                    // Clearing level 2 or later marks the tutorial as done.
                    if (number >= 2) repo.setTutorialDone()
                }
                GameMode.EXPERT -> repo.recordExpertClear(number, coins, s.total, s.taps, s.blocked, maxCombo, stars == 3)
                GameMode.DAILY -> repo.recordDailyClear(number.toLong(), coins, s.total, s.taps, s.blocked, maxCombo)
                GameMode.ZEN -> repo.recordCasualClear(coins, s.total, s.taps, s.blocked, maxCombo)
                GameMode.RUSH -> { /* recorded at endRush */ }
            }
        }
    }

    // ---------------- Power-ups ----------------

    /** Free one-step hint: points at the next solution arrow. */
    fun freeHint() {
        val s = _ui.value
        val board = s.board ?: return
        val level = s.level ?: return
        if (s.cleared) return
        // A free hint does not raise hintsUsed, so it does not cost the third star.
        val next = level.solutionOrder.firstOrNull { board.pieceById(it) != null } ?: return
        _ui.value = s.copy(hintPieceId = next)
    }

    /** Paid hint: points at the next solution arrow and counts as a used hint. Costs coins. */
    suspend fun tryUseHint(): Boolean {
        val s = _ui.value
        val board = s.board ?: return false
        val level = s.level ?: return false
        if (s.cleared) return false
        if (!repo.consumeHint(HINT_COST)) return false
        val next = level.solutionOrder.firstOrNull { board.pieceById(it) != null } ?: return false
        // The current state is copied because consumeHint suspends and the board may have changed
        // meanwhile.
        _ui.value = _ui.value.copy(hintPieceId = next, hintsUsed = s.hintsUsed + 1)
        return true
    }

    /** Returns up to 5 solution-ordered piece ids for the caller to auto-fire. */
    suspend fun tryUseWand(): List<Int> {
        val s = _ui.value
        val board = s.board ?: return emptyList()
        val level = s.level ?: return emptyList()
        if (s.cleared) return emptyList()
        if (!repo.consumeWand(WAND_COST)) return emptyList()
        // Using the wand rules out 3 stars for this run.
        usedWand = true
        return level.solutionOrder.filter { board.pieceById(it) != null }.take(WAND_ARROWS)
    }

    companion object {
        const val HINT_COST = 25
        const val WAND_COST = 60
        const val WAND_ARROWS = 5
        const val RUSH_MS = 90_000L
        const val RUSH_BONUS_MS = 1_000L
        const val RUSH_COINS_PER_BOARD = 3
    }
}
