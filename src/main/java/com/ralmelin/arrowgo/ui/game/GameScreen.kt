/*
 * Renders the gameplay screen for one mode and level from three view-model flows (ui, rush and
 * player) that are collected as Compose state, and asks the view model to load the requested
 * level. Board taps go to vm.tap, and handleOutcome turns the returned TapOutcome into sound,
 * haptics and escape or shake effects. Those effects live in snapshot lists that GameBoard reads
 * and that each effect's coroutine removes when its animation ends. The effect lists are cleared,
 * and the board subtree is rebuilt, whenever ui.level changes. The win and Rush result overlays
 * draw over the whole column, and their star, coin and confetti animations each run once when the
 * overlay enters composition.
 */
package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.arrowgo.audio.GameAudio
import com.ralmelin.arrowgo.audio.Haptics
import com.ralmelin.arrowgo.data.PlayerState
import com.ralmelin.arrowgo.engine.GameMode
import com.ralmelin.arrowgo.game.GameUi
import com.ralmelin.arrowgo.game.GameViewModel
import com.ralmelin.arrowgo.game.RushState
import com.ralmelin.arrowgo.game.TapOutcome
import com.ralmelin.arrowgo.ui.components.BackButton
import com.ralmelin.arrowgo.ui.components.PillButton
import com.ralmelin.arrowgo.ui.components.ThemedBackground
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec
import com.ralmelin.arrowgo.ui.theme.LocalGameTheme
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// GameScreen lays out the top bar, the progress track, the board area with its loading
// state, the tutorial hint, the combo badge, the bottom action row and the win and rush
// overlays.
@Composable
fun GameScreen(
    mode: GameMode,
    levelNumber: Int,
    onBack: () -> Unit,
) {
    // The theme is read once here and passed down explicitly, so the private composables below
    // never read LocalGameTheme themselves.
    val theme = LocalGameTheme.current

    val context = LocalContext.current
    // Tap and button handlers launch their animation coroutines in this scope, so those coroutines
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same view
    // model survives recomposition and the state below is not reloaded on every frame.
    val vm: GameViewModel = viewModel()
    val ui by vm.ui.collectAsState()
    val rush by vm.rush.collectAsState()
    // The State object is kept as well as the delegated value so that handleOutcome and useWand
    // can read player.value when an animation starts, not the value captured when the lambda was
    // built.
    val currentPlayer = vm.player.collectAsState()
    val player by currentPlayer
    // Prefers the loaded level's own number and falls back to the navigation argument until a
    // level exists, so the header and the tutorial rule follow whatever vm.next() loaded.
    val displayNum = ui.level?.number ?: levelNumber

    // GameAudio and Haptics are remembered, giving one instance per composition of this screen;
    // the audio instance is released by the DisposableEffect below.
    val audio = remember { GameAudio(context) }
    val haptics = remember { Haptics(context) }
    DisposableEffect(Unit) { onDispose { audio.release() } }
    // Re-runs only when one of the two settings changes, copying the current toggles onto the
    // audio and haptics objects.
    LaunchedEffect(player.soundOn, player.hapticsOn) {
        audio.enabled = player.soundOn
        haptics.enabled = player.hapticsOn
    }

    // Keyed by mode and level number, so it runs again only when navigation asks for a different
    // board.
    LaunchedEffect(mode, levelNumber) { vm.ensureLoaded(mode, levelNumber) }

    // These are snapshot lists, so adding or removing an effect recomposes GameBoard, which draws
    // them.
    val escapes = remember { mutableStateListOf<EscapeFx>() }
    val shakes = remember { mutableStateListOf<ShakeFx>() }
    val bursts = remember { mutableStateListOf<BurstFx>() }
    // The fixed seed gives the same sequence of burst randomness each time the screen is created.
    val burstRng = remember { Random(7) }
    // A counter, not a flag: each increment is a new key for the combo LaunchedEffect below, which
    // restarts it even when the badge is already showing.
    val comboPulse = remember { mutableIntStateOf(0) }

    // ─── New level → clear per-level fx ───
    LaunchedEffect(ui.level) {
        // This also runs on first composition. An animation coroutine that is still running for a
        // cleared effect later calls remove on an element that is no longer in the list, which
        // does nothing.
        escapes.clear(); shakes.clear(); bursts.clear()
    }

    // Example: Journey level 2 with tutorialDone false gives true; Journey level 3, any other
    // mode, or tutorialDone true gives false.
    val tutorialActive = mode == GameMode.JOURNEY && displayNum <= 2 && !player.tutorialDone

    // Journey levels 1–2 are teaching beats: level 1 gets a free hint as the lesson.
    LaunchedEffect(ui.level, tutorialActive) {
        // The null check keeps the hint from being requested before a level exists; the effect
        // re-runs whenever ui.level changes, so level 1 gets the free hint on each new level
        // value.
        if (tutorialActive && displayNum == 1 && ui.level != null) {
            vm.freeHint()
        }
    }

    ThemedBackground(theme) {
        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars),
        ) {
            // Top bar: back button, title and subtitle on the left, counters on the right.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BackButton(onBack = onBack, theme = theme)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The when is exhaustive over GameMode, so a new mode will not compile until
                    // it gets a title here and a loading label below.
                    val title = when (mode) {
                        GameMode.JOURNEY -> "Level $displayNum"
                        GameMode.EXPERT -> "Expert $displayNum"
                        GameMode.ZEN -> "Zen"
                        GameMode.DAILY -> "Daily Challenge"
                        GameMode.RUSH -> "Rush"
                    }
                    Text(
                        title,
                        color = theme.ink, fontSize = 21.sp, fontWeight = FontWeight.Black,
                    )
                    // Rush is checked first, so it never shows a shape name; the ellipsis covers
                    // the time before any level has loaded.
                    val subtitle = when {
                        mode == GameMode.RUSH -> "beat the clock!"
                        // The !! relies on the branch condition having just seen a non-null
                        // level. Locale.ROOT keeps the uppercasing the same on every device locale.
                        ui.level?.shapeName != null -> ui.level!!.shapeName.uppercase(Locale.ROOT)
                        else -> "…"
                    }
                    Text(
                        subtitle,
                        color = theme.inkSoft, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    )
                }
                // In Rush this column shows the countdown and score; in other modes it shows
                // remaining arrows out of the total.
                Column(horizontalAlignment = Alignment.End) {
                    if (mode == GameMode.RUSH) {
                        // At 10 seconds or less the countdown switches to the theme's blocked
                        // colour, the same threshold the progress fill uses below.
                        Text(
                            "${rush.seconds}s",
                            color = if (rush.seconds <= 10) theme.blocked else theme.ink,
                            fontSize = 21.sp, fontWeight = FontWeight.Black,
                        )
                        Text(
                            "score ${rush.score}",
                            color = theme.inkSoft, fontSize = 11.sp,
                        )
                    } else {
                        Text(
                            "${ui.remaining}",
                            color = theme.ink, fontSize = 21.sp, fontWeight = FontWeight.Black,
                        )
                        Text(
                            "of ${ui.total}",
                            color = theme.inkSoft, fontSize = 11.sp,
                        )
                    }
                }
            }
            // progress bar — smoothly animated
            val progressTarget = when {
                // In Rush the bar shows time left as a fraction, for example half of RUSH_MS left
                // gives 0.5, and coerceIn holds it in 0 to 1 even if timeLeftMs goes below zero.
                // Otherwise it shows cleared arrows, for example total 20 with 5 remaining gives
                // 0.75; a total of 0 gives 0 and avoids a division by zero.
                mode == GameMode.RUSH -> (rush.timeLeftMs.toFloat() / GameViewModel.RUSH_MS).coerceIn(0f, 1f)
                ui.total > 0 -> (ui.total - ui.remaining).toFloat() / ui.total
                else -> 0f
            }
            // Each new target starts a fresh default animation from the current value, so the bar
            // glides instead of jumping when an arrow escapes or a rush tick lands.
            val progress by animateFloatAsState(
                targetValue = progressTarget,
                label = "progress",
            )
            val fillColor = if (mode == GameMode.RUSH && rush.seconds <= 10) theme.blocked else theme.accent
            Box(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(8.dp)
                    .clip(RoundedCornerShape(4.dp)).background(theme.ink.copy(alpha = 0.10f)),
            ) {
                // fillMaxWidth takes a fraction of the track's width, so a progress of 0.25 fills
                // a quarter of the track.
                Box(
                    modifier = Modifier.fillMaxWidth(progress).height(8.dp)
                        .clip(RoundedCornerShape(4.dp)).background(fillColor),
                )
            }
            // Board area — weight(1f) keeps the action row below it.
            Box(
                modifier = Modifier.weight(1f).padding(horizontal = 6.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                val board = ui.board
                // Copying ui.board into a local lets the compiler smart-cast it to non-null in the
                // else branch.
                if (ui.loading || board == null) {
                    LoadingLevel(
                        theme = theme,
                        label = when (mode) {
                            GameMode.JOURNEY -> "Loading Level $displayNum"
                            GameMode.EXPERT -> "Loading Expert $displayNum"
                            GameMode.ZEN -> "Loading Zen Board"
                            GameMode.DAILY -> "Loading Daily Challenge"
                            GameMode.RUSH -> "Get ready to Rush!"
                        },
                        reduced = player.reducedMotion,
                        modifier = Modifier.align(Alignment.Center),
                    )
                } else {
                    // Level-intro motion, keyed by the level.
                    val introAnim = remember(ui.level) {
                        // With reduced motion the animatable starts at 1, where boardLayerShift
                        // leaves the board fully visible and in place.
                        Animatable(if (player.reducedMotion) 1f else 0f)
                    }
                    // Keyed on the same value as introAnim, so each new level gets a fresh
                    // animatable and a fresh intro run.
                    LaunchedEffect(ui.level) {
                        animateIntro(introAnim)
                    }
                    // Board subtree keyed by the level.
                    key(ui.level) {
                        // One remembered tap lambda for GameBoard.
                        val onBoardTap = remember(
                            vm, audio, haptics, theme, scope, player, burstRng, tutorialActive, displayNum,
                        ) {
                            { id: Int ->
                                handleOutcome(vm.tap(id), scope, escapes, bursts, burstRng, shakes, currentPlayer, theme, vm, audio, haptics, displayNum, tutorialActive, comboPulse)
                            }
                        }
                        // The onBoardTap lambda above is rebuilt whenever one of its remember keys
                        // changes, including each new player value. The graphicsLayer block reads
                        // introAnim inside the layer lambda, so the intro animation updates the
                        // layer without recomposing GameBoard.
                        GameBoard(
                            board = board,
                            theme = theme,
                            escapes = escapes,
                            shakes = shakes,
                            bursts = bursts,
                            hintId = ui.hintPieceId,
                            onTapPiece = onBoardTap,
                            modifier = Modifier.fillMaxSize().graphicsLayer {
                                boardLayerShift(introAnim, this)
                            },
                        )
                    }
                }
                // Tutorial hint overlay.
                if (tutorialActive && !ui.cleared && !ui.loading) {
                    // The hint sits at the bottom of the board area on a dark translucent card and
                    // disappears once the level is cleared or while a level loads.
                    Surface(
                        modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 20.dp, vertical = 8.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = theme.ink.copy(alpha = 0.88f),
                    ) {
                        LevelHint(displayNum, theme)
                    }
                }
                // Remembered outside the level key, so the badge's visibility carries across a
                // level change.
                val comboVisible = remember { mutableStateOf(false) }
                // Combo badge pulse, keyed by the combo pulse counter.
                LaunchedEffect(comboPulse.intValue) {
                    // Each increment of the counter cancels the previous run of this effect and
                    // starts a new one.
                    pulseCombo(comboPulse, comboVisible)
                }
                // The badge shows the current ui.combo; pulseCombo only decides when it is
                // visible.
                ComboBadge(
                    visible = comboVisible.value,
                    combo = ui.combo,
                    theme = theme,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 6.dp),
                )
            }
            // action row — Restart / Hint / Wand. Hidden in Rush.
            if (mode != GameMode.RUSH) Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Restart is handled entirely by the view model; the fx lists are cleared only if
                // that produces a new ui.level.
                PillButton(
                    label = "Restart", background = theme.paper, foreground = theme.ink,
                    modifier = Modifier.weight(1f),
                    onClick = { vm.restart() },
                )
                // The subtitle shows how many hints the player owns, or the coin price when none
                // are left, for example "${HINT_COST}c" at zero hints.
                PillButton(
                    label = "Hint", background = theme.accent, foreground = theme.onAccent,
                    modifier = Modifier.weight(1f),
                    subtitle = if (player.hints > 0) "${player.hints}" else "${GameViewModel.HINT_COST}c",
                    onClick = { scope.launch { useHint(vm, audio, haptics) } },
                )
                // Same pattern as Hint: owned wands or the coin price. useWand receives the same
                // effect lists, RNG and combo counter as board taps, so a wand escape animates the
                // same way a tapped one does.
                PillButton(
                    label = "Wand", background = theme.ink, foreground = theme.paper,
                    modifier = Modifier.weight(1f),
                    subtitle = if (player.wands > 0) "${player.wands}" else "${GameViewModel.WAND_COST}c",
                    onClick = { scope.launch { useWand(vm, audio, haptics, theme, escapes, scope, tutorialActive, displayNum, shakes, comboPulse, currentPlayer, burstRng, bursts) } },
                )
            }
        }

        // Win overlay (non-Rush only)
        if (ui.cleared && mode != GameMode.RUSH) {
            // Daily gets no next callback, so WinOverlayContent shows a Done button that exits
            // instead of Next.
            WinOverlay(
                theme = theme,
                mode = mode,
                stars = ui.stars,
                coins = ui.coinsEarned,
                arrows = ui.total,
                blocked = ui.blocked,
                reducedMotion = player.reducedMotion,
                audio = audio,
                haptics = haptics,
                onNext = if (mode != GameMode.DAILY) {
                    { vm.next() }
                } else null,
                onReplay = { vm.restart() },
                onExit = onBack,
            )
        }

        // Rush result overlay
        if (mode == GameMode.RUSH && rush.over) {
            // Replay starts a new Rush run through the view model instead of restarting a single
            // level.
            RushResultOverlay(
                theme = theme,
                score = rush.score,
                best = player.rushBestScore,
                coins = rush.coinsEarned,
                reducedMotion = player.reducedMotion,
                audio = audio,
                onReplay = { vm.startRush() },
                onExit = onBack,
            )
        }
    }
}

/**
 * Registers a dispose callback that releases the given GameAudio.
 */
private fun DisposableEffectScope.onDisposeAudio(audio: GameAudio) = onDispose { audio.release() }

/**
 * These three helpers each return the current value of the State they are given.
 */
private fun uiOf(ui: State<GameUi>) = ui.value
private fun rushOf(rush: State<RushState>) = rush.value
private fun playerOf(player: State<PlayerState>) = player.value

// Plays sound and haptics for a tap and starts the matching escape or shake animation.
internal fun handleOutcome(
        outcome: TapOutcome,
        scope: CoroutineScope,
        escapes: SnapshotStateList<EscapeFx>,
        bursts: SnapshotStateList<BurstFx>,
        burstRng: Random,
        shakes: SnapshotStateList<ShakeFx>,
        player: State<PlayerState>,
        theme: GameThemeSpec,
        vm: GameViewModel,
        audio: GameAudio,
        haptics: Haptics,
        levelNumber: Int,
        tutorialActive: Boolean,
        comboPulse: MutableIntState,
) {
    // Escaped and Blocked start effects; Ignored does nothing.
    when (outcome) {
        is TapOutcome.Escaped -> {
            val p = outcome.piece
            val trav = outcome.travel

            // The combo is read from vm.ui.value after vm.tap has returned, not from the ui value
            // this screen last composed. The badge pulses only from the second escape in a combo:
            // a combo of 1 plays the pop sound without the badge.
            val comboNow = vm.ui.value.combo
            if (comboNow >= 2) comboPulse.intValue += 1

            audio.pop(comboNow)
            haptics.escape()

            // Each escaping arrow keeps its colour while it slides out, picked from the theme by
            // piece id.
            val fx = EscapeFx(p, trav, theme.snakeColor(p.id))
            escapes += fx

            // The duration grows with slide distance: 10 cells gives 130 + 360 = 490 ms, and from
            // 29 cells (1174 ms) the 1150 ms cap applies.
            val dur = (130 + 36 * fx.slideCells).coerceAtMost(1150)
            // The control points make the slide start slowly and speed up, so the arrow
            // accelerates off the board.
            val pathEasing = CubicBezierEasing(0.45f, 0.0f, 0.90f, 0.50f)

            // The burst runs as a child coroutine alongside the slide. Reduced motion is read from
            // the live player state when the coroutine starts, not when the tap lambda was built.
            scope.launch {
                if (!player.value.reducedMotion) {
                    launch { animateBurst(dur, trav, fx, p, theme, burstRng, bursts) }
                }

                // animateTo suspends until the slide finishes; only then is the effect removed, so
                // GameBoard keeps drawing it for the whole slide.
                fx.progress.animateTo(
                        1f,
                        tween(durationMillis = dur, easing = pathEasing),
                )
                escapes.remove(fx)
            }

            // Clearing the board plays the win cues; otherwise, on the level-1 tutorial, each
            // escape requests another free hint so the next free arrow is shown.
            if (vm.ui.value.cleared) {
                audio.win()
                haptics.win()
            } else if (tutorialActive && levelNumber == 1) {
                vm.freeHint()
            }
        }

        is TapOutcome.Blocked -> {
            // Sound and haptics play on every blocked tap, even when no new shake is added.
            audio.thud()
            haptics.blocked()
            // Only one shake per piece at a time.
            if (shakes.none { it.piece.id == outcome.piece.id }) {
                // The shake lasts 320 ms and is then removed, after which that piece can shake
                // again.
                val fx = ShakeFx(outcome.piece, outcome.travel)
                shakes += fx
                scope.launch {
                    fx.progress.animateTo(
                            1f,
                            tween(durationMillis = 320, easing = LinearOutSlowInEasing),
                    )
                    shakes.remove(fx)
                }
            }
        }

        // An ignored tap gives no feedback at all.
        TapOutcome.Ignored -> Unit
    }
}

/**
 * The infinite transition loops p from 0 to 1 every 1.6 s. The State itself is passed to the
 * Canvas, so the drawing reads it during the draw phase.
 */
@Composable
private fun LoadingLevel(
    theme: GameThemeSpec,
    label: String,
    reduced: Boolean,
    modifier: Modifier = Modifier,
) {
    val t = rememberInfiniteTransition("load")
    val p = t.animateFloat(0f, 1f, infiniteRepeatable(tween(1_600, easing = LinearEasing)), label = "loadV")
    Column(modifier, Arrangement.Top, Alignment.CenterHorizontally) {
        Canvas(Modifier.size(132.dp)) { loadingLevelDraw(theme, reduced, p) }
        Spacer(Modifier.height(10.dp))
        // Cycles through one to three dots; reduced motion shows a static ellipsis.
        val dots = if (reduced) "…" else ".".repeat((p.value * 3).toInt() % 3 + 1)
        // Example: p = 0.5 gives (1.5).toInt() % 3 + 1 = 2 dots, and p just under 1 gives 3.
        Text("$label$dots", color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("always solvable, generated just for you", color = theme.inkSoft, fontSize = 12.sp)
    }
}

/**
 * Level 1 gets the wording about the glowing hinted arrow; every other number gets the general
 * rule about blocked arrows.
 */
@Composable
private fun LevelHint(n: Int, theme: GameThemeSpec) {
    val hint = if (n == 1) {
        "Tap the glowing arrow — its path is clear,\nso it slides right out!"
    } else {
        "Arrows pointing at others are blocked.\nFind the free ones!"
    }
    Text(
        hint,
        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = theme.paper, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
    )
}

// Draws the loading animation: an arrow-headed snake moving along a fixed lane,
// sampling points along the lane and fading out as it leaves the end.
private fun DrawScope.loadingLevelDraw(theme: GameThemeSpec, reduced: Boolean, progress: State<Float>) {
    // Everything is laid out on a grid where u is a fifth of the canvas width. The eight points go
    // up from the bottom left, turn right, go up again and end at the right edge.
    val u = size.width / 5f
    val pts = listOf(
        Offset(0.6f * u, 4.4f * u), Offset(0.6f * u, 3.4f * u), Offset(0.6f * u, 2.4f * u),
        Offset(1.6f * u, 2.4f * u), Offset(2.6f * u, 2.4f * u), Offset(2.6f * u, 1.4f * u),
        Offset(3.6f * u, 1.4f * u), Offset(4.6f * u, 1.4f * u),
    )
    val maxIdx = pts.size - 1
    // The lane runs 0.9 u past the last point so the snake has drawn track to leave along.
    val lane = Path().apply { moveTo(pts[0].x, pts[0].y); for (i in 1..maxIdx) lineTo(pts[i].x, pts[i].y); lineTo(pts[maxIdx].x + u * 0.9f, pts[maxIdx].y) }
    // A faint wide track under the snake, drawn in the ink colour at low alpha.
    drawPath(lane, theme.ink.copy(alpha = 0.10f), style = Stroke(width = u * 0.42f, cap = StrokeCap.Round, join = StrokeJoin.Round))

    // Positions are measured in lane segments. total = 7 + 3.2 + 2.2 = 12.4, so over one loop the
    // tail goes from -3.2 (snake not yet entered) to 9.2, and the head goes from 0 to 12.4.
    val bodyLen = 3.2f; val enter = 2.2f; val total = maxIdx + bodyLen + enter
    // Reduced motion freezes the snake at t = 0.42: the tail sits at 0.42 × 12.4 − 3.2 ≈ 2.0 and
    // the head at ≈ 5.2, a still pose on the lane.
    val t = if (reduced) 0.42f else progress.value
    val prog = t * total - bodyLen; val headPos = prog + bodyLen
    // The fade starts once the head passes the last point. At headPos 7 or less alpha is 1; at the
    // end of the loop (headPos 12.4) it is 1 − 0.9 = 0.1.
    val fade = 1f - ((headPos - maxIdx) / (enter + bodyLen)).coerceIn(0f, 1f) * 0.9f
    // Positions before 0 stick to the first point, positions past the last point extend straight
    // to the right, and positions in between are interpolated: 2.5 lands halfway between pts[2]
    // and pts[3].
    fun sample(x: Float): Offset {
        if (x <= 0f) return pts.first()
        if (x >= maxIdx) { val f = (x - maxIdx) * u; return pts[maxIdx] + Offset(f, 0f) }
        val i = x.toInt(); val f = x - i; return pts[i] + (pts[i + 1] - pts[i]) * f
    }
    // Thirteen samples spread evenly from tail to head give the body a smooth polyline even around
    // corners.
    val body = (0..12).map { k -> sample(prog + bodyLen * k / 12f) }
    val snake = Path().apply { moveTo(body[0].x, body[0].y); body.drop(1).forEach { p -> lineTo(p.x, p.y) } }
    drawPath(snake, theme.accent.copy(alpha = fade), style = Stroke(width = u * 0.42f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    // The heading comes from a point 0.25 segments behind the head, so the arrowhead turns with
    // the lane at corners.
    val head = body.last(); val before = sample(headPos - 0.25f); val d = head - before
    // The 0.01 floor avoids a division by zero when both samples clamp to the same point, for
    // example while the head is still at or before the first point.
    val len = hypot(d.x, d.y).coerceAtLeast(0.01f); val dir = Offset(d.x / len, d.y / len); val perp = Offset(-dir.y, dir.x)
    // The tip sits 0.44 u ahead of the head, and the base of the triangle is 0.6 u wide across the
    // heading.
    val tip = head + dir * (u * 0.44f); val hw = u * 0.3f
    val ah = Path().apply { moveTo(tip.x, tip.y); lineTo(head.x + perp.x * hw, head.y + perp.y * hw); lineTo(head.x - perp.x * hw, head.y - perp.y * hw); close() }
    drawPath(ah, theme.accent.copy(alpha = fade))
}

@Composable
private fun ComboBadge(visible: Boolean, combo: Int, theme: GameThemeSpec, modifier: Modifier = Modifier) {
    // The badge scales up from 40% while fading in, and only fades on the way out.
    AnimatedVisibility(visible = visible, modifier = modifier, enter = scaleIn(initialScale = 0.4f) + fadeIn(), exit = fadeOut()) {
        Surface(shape = RoundedCornerShape(50), color = theme.accent, shadowElevation = 4.dp) {
            Text("COMBO ×$combo", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = theme.onAccent, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
    }
}

@Composable
private fun WinOverlay(theme: GameThemeSpec, mode: GameMode, stars: Int, coins: Int,
                       arrows: Int, blocked: Int, reducedMotion: Boolean, audio: GameAudio,
                       haptics: Haptics, onNext: (() -> Unit)?, onReplay: () -> Unit,
                       onExit: () -> Unit) {
    // Colours cycle through four theme colours by index, so particle 5 gets cols[1], the blocked
    // colour.
    val confetti = remember {
        val cols = listOf(theme.accent, theme.blocked, theme.gold, theme.ink)
        // Fixed seeds keep the confetti layout identical on every win.
        (0 until 46).map {
            ConfettiParticle(Random(it * 977L), cols[it % cols.size])
        }
    }
    // One 2.1 s linear run drives all the confetti; with reduced motion it stays at 0 and the
    // Canvas is not composed.
    val p = remember { Animatable(0f) }
    LaunchedEffect(Unit) { if (!reducedMotion) p.animateTo(1f, tween(2100, easing = LinearEasing)) }
    // Same scrim colour as the Rush result overlay; the card is centred on it.
    Box(Modifier.fillMaxSize().background(Color(0x77101528)), contentAlignment = Alignment.TopStart) {
        if (!reducedMotion) Canvas(Modifier.fillMaxSize()) {
            val prog = p.value
            confetti.forEach { p ->
                val active = ((prog - p.delay) / (1f - p.delay)).coerceIn(0f, 1f)
                if (active <= 0f) return@forEach
                // With speed 1 a particle falls from 40 px above the top to 40 px below the
                // bottom; slower particles stop higher.
                val y = p.speed * active * (size.height + 80f) - 40f
                // The sideways sway follows a sine of local progress, offset by each particle's
                // phase so the particles do not sway in step.
                val sway = sin(active * 9f + p.phase) * p.sway
                // Particles fade to 30% alpha by the end of their fall.
                drawCircle(p.color.copy(alpha = 1f - active * 0.7f),
                    radius = p.radius, center = Offset(p.x * size.width + sway, y))
            }
        }
        Surface(
            modifier = Modifier.align(Alignment.Center).padding(28.dp),
            shape = RoundedCornerShape(26.dp),
            color = theme.paper,
            tonalElevation = 0.dp,
            shadowElevation = 10.dp,
        ) {
            // Both callbacks are passed straight through; this overlay only adds the scrim and the
            // confetti.
            WinOverlayContent(mode, theme, coins, audio, arrows, blocked, stars, haptics,
                onReplay, onNext, onExit)
        }
    }
}

@Composable
private fun WinOverlayContent(
    mode: GameMode,
    theme: GameThemeSpec,
    coins: Int,
    audio: GameAudio,
    arrows: Int,
    blocked: Int,
    stars: Int,
    haptics: Haptics,
    onReplay: () -> Unit,
    onNext: (() -> Unit)?,
    onExit: () -> Unit,
) {
    // Only Journey and Expert show the star row; Zen and Daily skip it and show their coins
    // sooner.
    val isLevel = mode == GameMode.JOURNEY || mode == GameMode.EXPERT
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(horizontal = 28.dp, vertical = 26.dp),
    ) {
        Text(
            if (mode == GameMode.DAILY) "Challenge Complete!" else "Level Cleared!",
            color = theme.ink, fontSize = 24.sp, fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(14.dp))

        if (isLevel) {
            // Star rating, one slot per possible star.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                (0 until 3).forEach { i ->
                    StarSlot(i, earned = i < stars, theme, audio, haptics)
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        // Coins reward; starts later when the star row is shown.
        CoinReward(coins, theme, audio, delayMs = if (isLevel) 1100L else 250L)

        Spacer(Modifier.height(6.dp))
        // The stats line reuses ui.total as the arrow count and ui.blocked for blocked taps.
        Text("$arrows arrows  •  $blocked blocked taps", color = theme.inkSoft, fontSize = 13.sp)
        Spacer(Modifier.height(20.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Replay is always present; the second button depends on whether a next action exists.
            PillButton("Replay", theme.ink.copy(alpha = 0.08f), theme.ink, Modifier.width(104.dp)) { onReplay() }
            if (onNext != null) {
                PillButton("Next  ➜", theme.accent, theme.onAccent, Modifier.width(124.dp)) { onNext() }
            } else {
                PillButton("Done", theme.accent, theme.onAccent, Modifier.width(124.dp)) { onExit() }
            }
        }
    }
}

@Composable
private fun RushResultOverlay(
    theme: GameThemeSpec,
    score: Int,
    best: Int,
    coins: Int,
    reducedMotion: Boolean,
    audio: GameAudio,
    onReplay: () -> Unit,
    onExit: () -> Unit,
) {
    // A tie with the stored best also counts as a new best, so best 12 and score 12 show NEW BEST.
    // A score of 0 never does.
    val newBest = score >= best && score > 0
    // The win sound plays once, when the overlay enters composition, not on every recomposition.
    LaunchedEffect(Unit) { audio.win() }
    // Translucent scrim over the game with the result card centered on it
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x77101528)),
    ) {
        Surface(
            modifier = Modifier.align(Alignment.Center).padding(28.dp),
            shape = RoundedCornerShape(26.dp),
            color = theme.paper,
            shadowElevation = 10.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (newBest) "NEW BEST!" else "TRY AGAIN",
                    color = if (newBest) theme.gold else theme.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.6.sp,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    score.toString(),
                    color = theme.ink,
                    fontSize = 78.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.height(4.dp))
                // maxOf shows the higher of the two, so the line is right whether or not best
                // already includes this run.
                Text(
                    "BEST ${maxOf(best, score)}",
                    color = theme.inkSoft,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.8.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Score  ·  $coins coins earned",
                    color = theme.inkSoft,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.4.sp,
                )
                Spacer(Modifier.height(24.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each button plays the UI tick before calling its callback.
                    OutlinedButton(
                        onClick = { audio.uiTick(); onExit() },
                        modifier = Modifier.height(52.dp),
                    ) { Text("MENU", fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp) }
                    Button(
                        onClick = { audio.uiTick(); onReplay() },
                        modifier = Modifier.height(52.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = theme.accent,
                            contentColor = theme.onAccent,
                        ),
                    ) { Text("▶  PLAY AGAIN", fontWeight = FontWeight.Black, letterSpacing = 0.8.sp) }
                }
            }
        }
    }
}

/**
 * An alternative Rush result card: a "Time's up" title, the score with a singular or plural label,
 * a best line and a delayed coin badge.
 */
@Composable
private fun RushResultOverlayContent(
    theme: GameThemeSpec,
    score: Int,
    newBest: Boolean,
    best: Int,
    coins: Int,
    audio: GameAudio,
    onExit: () -> Unit,
    onReplay: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 30.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Time's up!", color = theme.ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(16.dp))
        Text(
            text = "$score",
            color = theme.accent,
            fontSize = 56.sp,
            fontWeight = FontWeight.Black,
        )
        // Exactly one gives "board cleared"; every other count, including 0, gives "boards
        // cleared".
        Text(
            if (score == 1) "board cleared" else "boards cleared",
            color = theme.inkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            if (newBest) "🏆 New best!" else "best  $best",
            color = if (newBest) theme.gold else theme.inkSoft,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(16.dp))
        CoinReward(coins, theme, audio, delayMs = 350)
        Spacer(Modifier.height(20.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PillButton("Done", theme.ink.copy(alpha = 0.08f), theme.ink, Modifier.width(104.dp), onClick = onExit)
            PillButton("Again  ➜", theme.accent, theme.onAccent, Modifier.width(124.dp), onClick = onReplay)
        }
    }
}

/**
 * Earned stars pop in one after another, with sound and haptics; unearned slots show a faint star
 * at full size.
 */
@Composable
private fun StarSlot(
    index: Int,
    earned: Boolean,
    theme: GameThemeSpec,
    audio: GameAudio,
    haptics: Haptics,
) {
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (earned) {
            // Earned stars pop in one after another.
            delay(350 + index * 300L)
            shown = true
            audio.starDing(index)
            haptics.star()
        }
    }
    // The low damping ratio lets the star overshoot past full size before it settles.
    val scale by animateFloatAsState(
        if (shown) 1f else 0f,
        spring(0.45f, 500f),
        label = "star$index",
    )
    Icon(
        Icons.Filled.Star,
        contentDescription = null,
        tint = if (earned) theme.gold else theme.ink.copy(alpha = 0.15f),
        modifier = Modifier.size(46.dp).scale(if (earned) scale else 1f),
    )
}

// Coin badge that pops in with a spring after delayMs and plays the coin sound.
@Composable
private fun CoinReward(coins: Int, theme: GameThemeSpec, audio: GameAudio, delayMs: Long) {
    var shown by remember { mutableStateOf(false) }
    // Runs once per composition of the badge. After a level win the caller's 1100 ms delay lands
    // it after the third star, which appears at 950 ms.
    LaunchedEffect(Unit) { delay(delayMs); shown = true; audio.coin() }
    // Until shown is set the scale is 0, so the badge takes up its layout space but is invisible.
    val scale by animateFloatAsState(targetValue = if (shown) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f), label = "coin")
    Surface(shape = RoundedCornerShape(50), color = theme.gold.copy(alpha = 0.18f),
        modifier = Modifier.scale(scale)) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A small gold dot stands in as the coin icon.
            Box(Modifier.size(16.dp).background(theme.gold, CircleShape))
            Spacer(Modifier.width(7.dp))
            Text(text = "+$coins", color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
    }
}

// The board's intro motion: as the intro runs from 0 to 1 the board fades in, rises from 40 px
// below and grows from 94% to full size; at 1 it stands still.
private fun boardLayerShift(intro: Animatable<Float, AnimationVector1D>, layer: GraphicsLayerScope) {
    // Example: t = 0.5 gives alpha 0.5, a 20 px downward shift and a scale of 0.97.
    val t = intro.value
    layer.alpha = t
    layer.translationY = (1f - t) * 40f
    layer.scaleX = 0.94f + 0.06f * t
    layer.scaleY = 0.94f + 0.06f * t
}
