package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import com.ralmelin.arrowgo.audio.GameAudio
import com.ralmelin.arrowgo.audio.Haptics
import com.ralmelin.arrowgo.data.PlayerState
import com.ralmelin.arrowgo.game.GameUi
import com.ralmelin.arrowgo.game.GameViewModel
import com.ralmelin.arrowgo.game.RushState
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec

import kotlin.random.Random

import kotlinx.coroutines.launch

/**
 * Audio is released when the effect leaves composition.
 */
private fun DisposableEffectScope.onDisposeAudio(audio: GameAudio) = onDispose { audio.release() }

private fun uiOf(ui: State<GameUi>) = ui.value
private fun rushOf(rush: State<RushState>) = rush.value
private fun playerOf(player: State<PlayerState>) = player.value

// Plays sound and haptics for a tap and starts the matching escape or shake animation.
private fun handleOutcome(
        outcome: com.ralmelin.arrowgo.game.TapOutcome,
        scope: kotlinx.coroutines.CoroutineScope,
        escapes: androidx.compose.runtime.snapshots.SnapshotStateList<EscapeFx>,
        bursts: androidx.compose.runtime.snapshots.SnapshotStateList<BurstFx>,
        burstRng: Random,
        shakes: androidx.compose.runtime.snapshots.SnapshotStateList<ShakeFx>,
        player: State<PlayerState>,
        theme: GameThemeSpec,
        vm: GameViewModel,
        audio: GameAudio,
        haptics: Haptics,
        levelNumber: Int,
        tutorialActive: Boolean,
        comboPulse: MutableIntState,
) {
    when (outcome) {
        is com.ralmelin.arrowgo.game.TapOutcome.Escaped -> {
            val p = outcome.piece
            val trav = outcome.travel

            val comboNow = vm.ui.value.combo
            // The pulse counter only advances from the second chained escape onward. A single
            // escape leaves it unchanged.
            if (comboNow >= 2) comboPulse.intValue += 1

            audio.pop(comboNow)
            haptics.escape()

            val fx = EscapeFx(p, trav, theme.snakeColor(p.id))
            escapes += fx

            // Duration grows with slide length and is capped at 1150 ms. For example, 5 cells
            // gives 130 + 180 = 310 ms, and 29 or more cells hit the cap.
            val dur = (130 + 36 * fx.slideCells).coerceAtMost(1150)
            // Starts slow and accelerates, so the piece visibly leaves the board.
            val pathEasing = CubicBezierEasing(0.45f, 0.0f, 0.90f, 0.50f)

            scope.launch {
                // With reduced motion, the burst particles are skipped, but the slide itself still
                // plays.
                if (!player.value.reducedMotion) {
                    launch { playBursts(dur, trav, fx, p, theme, burstRng, bursts) }
                }

                fx.progress.animateTo(
                        1f,
                        tween(durationMillis = dur, easing = pathEasing),
                )
                escapes.remove(fx)
            }

            // The win sound and haptic are checked after this escape is applied, so they fire on
            // the tap that empties the board.
            if (vm.ui.value.cleared) {
                audio.win()
                haptics.win()
            } else if (tutorialActive && levelNumber == 1) {
                // On the tutorial's first level, each non-winning escape grants a hint at no cost.
                vm.freeHint()
            }
        }

        is com.ralmelin.arrowgo.game.TapOutcome.Blocked -> {
            audio.thud()
            haptics.blocked()
            // Only one shake per piece at a time.
            if (shakes.none { it.piece.id == outcome.piece.id }) {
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

        com.ralmelin.arrowgo.game.TapOutcome.Ignored -> Unit
    }
}
