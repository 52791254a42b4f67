package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.arrowgo.audio.GameAudio
import com.ralmelin.arrowgo.audio.Haptics
import com.ralmelin.arrowgo.engine.GameMode
import com.ralmelin.arrowgo.game.GameViewModel
import com.ralmelin.arrowgo.ui.components.BackButton
import com.ralmelin.arrowgo.ui.components.PillButton
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec

// GameScreen lays out the top bar, the progress track, the board area with its loading
// state, the tutorial hint, the combo badge, the bottom action row and the win and rush
// overlays.
@Composable
internal fun GameScreen(
    mode: GameMode,
    theme: GameThemeSpec,
    audio: GameAudio,
    haptics: Haptics,
    vm: GameViewModel,
    onBack: () -> Unit,
) {
    val ui by vm.ui.collectAsState()
    val player by vm.player.collectAsState()
    val rush by vm.rush.collectAsState()
    // These streams are remembered per view model and mode, and are fetched again only when one of
    // those changes.
    val escapes = remember(vm, mode) { vm.escapes }
    val shakes = remember(vm, mode) { vm.shakes }
    val bursts = remember(vm, mode) { vm.bursts }
    val scope = rememberCoroutineScope()
    // This is seeded from the clock once per time the screen enters composition, so burst patterns
    // differ between visits.
    val burstRng = remember { kotlin.random.Random(System.currentTimeMillis()) }
    var tutorialActive by remember { mutableStateOf(false) }
    val levelNumber = vm.levelNumber()
    var comboPulse by remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // Expert keeps its own counter. Every other mode shows the regular level number.
    val displayNum = if (mode == GameMode.EXPERT) vm.expertNumber() else vm.levelNumber()

        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BackButton(onBack = onBack, theme = theme)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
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
                    val subtitle = when {
                        mode == GameMode.RUSH -> "beat the clock!"
                        // The !! calls rely on the branch condition having just seen a non-null
                        // shapeName. Locale.ROOT keeps the uppercasing the same on every device
                        // locale.
                        ui.level?.shapeName != null -> ui.level!!.shapeName!!.uppercase(java.util.Locale.ROOT)
                        else -> "…"
                    }
                    Text(
                        subtitle,
                        color = theme.inkSoft, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    if (mode == GameMode.RUSH) {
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
                // Rush fills against a 90,000 ms span, so 45,000 ms left gives 0.5. The clamp
                // keeps an overshooting or negative timer within 0..1.
                mode == GameMode.RUSH -> (rush.timeLeftMs / 90_000f).coerceIn(0f, 1f)
                // The total > 0 guard avoids dividing by zero before a level has pieces. With 20
                // pieces and 5 remaining the bar shows 0.75.
                ui.total > 0 -> (ui.total - ui.remaining).toFloat() / ui.total
                else -> 0f
            }
            val progress by animateFloatAsState(
                targetValue = progressTarget,
                label = "progress",
            )
            // This threshold must match the timer text colour so the bar and the countdown turn at
            // the same moment.
            val fillColor = if (mode == GameMode.RUSH && rush.seconds <= 10) theme.blocked else theme.accent
            Box(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(8.dp)
                    .clip(RoundedCornerShape(4.dp)).background(theme.ink.copy(alpha = 0.10f)),
            ) {
                // The fill width is the animated fraction of the track, from 0 (empty) to 1
                // (full).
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
                // The loading screen wins even when a board is present, so a stale board is not
                // shown while the next one loads.
                if (ui.loading || board == null) {
                    LoadingLevel(
                        theme = theme,
                        text = when (mode) {
                            GameMode.JOURNEY -> "Loading Level $displayNum"
                            GameMode.EXPERT -> "Loading Expert $displayNum"
                            GameMode.ZEN -> "Loading Zen Board"
                            GameMode.DAILY -> "Loading Daily Challenge"
                            GameMode.RUSH -> "Get ready to Rush!"
                        },
                        reducedMotion = player.reducedMotion,
                        modifier = Modifier.align(Alignment.Center),
                    )
                } else {
                    // Level-intro motion, keyed by the level.
                    val introAnim = androidx.compose.runtime.remember(ui.level) {
                        // With reduced motion the animatable starts at 1f, so the intro begins
                        // already finished. The value is remembered per level, so each new level
                        // gets a fresh start value. A reducedMotion change is only picked up when
                        // the next level arrives.
                        androidx.compose.animation.core.Animatable(if (player.reducedMotion) 1f else 0f)
                    }
                    // Keyed by the level, so a level change cancels any running intro and starts
                    // it again on the new animatable.
                    androidx.compose.runtime.LaunchedEffect(ui.level) {
                        animateLevelIntro(introAnim)
                    }
                    // Board subtree keyed by the level.
                    key(ui.level) {
                        // One remembered tap lambda for GameBoard.
                        val onBoardTap = androidx.compose.runtime.remember(
                            vm, audio, haptics, theme, scope, player, burstRng, tutorialActive, levelNumber,
                        ) {
                            { idx: Int ->
                                boardTapAction(vm, audio, haptics, theme, idx)
                            }
                        }
                        // Inside key(ui.level), any state GameBoard remembers is dropped when the
                        // level changes instead of carrying over to the next board.
                        GameBoard(
                            board = board,
                            theme = theme,
                            escapes = escapes,
                            shakes = shakes,
                            bursts = bursts,
                            hintPieceId = ui.hintPieceId,
                            onTap = onBoardTap,
                            modifier = Modifier.fillMaxSize().graphicsLayer {
                                boardLayerShift(introAnim, this)
                            },
                        )
                    }
                }
                // Tutorial hint overlay.
                if (tutorialActive && !ui.cleared && !ui.loading) {
                    // The hint is hidden while a level loads or once it is cleared, so it never
                    // covers the win overlay or the loader.
                    Surface(
                        modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 20.dp, vertical = 8.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = theme.ink.copy(alpha = 0.88f),
                    ) {
                        tutorialContent(levelNumber, theme)
                    }
                }
                // This has no key, so badge visibility survives level changes and is only driven
                // by the pulse effect.
                val comboVisible = remember { mutableStateOf(false) }
                // Combo badge pulse, keyed by the combo pulse counter.
                androidx.compose.runtime.LaunchedEffect(comboPulse) {
                    // This restarts every time comboPulse changes. It also runs once on first
                    // composition, with the initial value 0.
                    comboPulseEffect(comboPulse, comboVisible)
                }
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
                PillButton(
                    label = "Restart", background = theme.paper, foreground = theme.ink,
                    modifier = Modifier.weight(1f),
                    onClick = { restartAction(audio, vm) },
                )
                PillButton(
                    label = "Hint", background = theme.accent, foreground = theme.onAccent,
                    modifier = Modifier.weight(1f),
                    subtitle = if (player.hints > 0) "${player.hints}" else "25c",
                    onClick = { hintAction(scope, vm, audio, haptics) },
                )
                PillButton(
                    label = "Wand", background = theme.ink, foreground = theme.paper,
                    modifier = Modifier.weight(1f),
                    subtitle = if (player.wands > 0) "${player.wands}" else "60c",
                    onClick = { wandAction(scope, vm, audio, haptics) },
                )
            }
        }

        // Win overlay (non-Rush only)
        if (ui.cleared && mode != GameMode.RUSH) {
            // Daily passes a null onNext because that mode has no following level to advance to.
            WinOverlay(
                theme = theme,
                mode = mode,
                stars = ui.stars,
                coinsEarned = ui.coinsEarned,
                total = ui.total,
                blocked = ui.blocked,
                reducedMotion = player.reducedMotion,
                audio = audio,
                haptics = haptics,
                onNext = if (mode != GameMode.DAILY) {
                    { winNextAction(vm) }
                } else null,
                onMenu = { winMenuAction(vm) },
                onBack = onBack,
            )
        }

        // Rush result overlay
        if (mode == GameMode.RUSH && rush.over) {
            // The rush result appears only after the run is over, and only in Rush mode.
            RushResultOverlay(
                theme = theme,
                score = rush.score,
                rushBestScore = player.rushBestScore,
                coinsEarned = rush.coinsEarned,
                reducedMotion = player.reducedMotion,
                audio = audio,
                onRetry = { rushRetryAction(vm) },
                onBack = onBack,
            )
        }
}
