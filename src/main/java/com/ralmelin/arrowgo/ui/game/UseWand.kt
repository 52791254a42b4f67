package com.ralmelin.arrowgo.ui.game

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralmelin.arrowgo.audio.GameAudio
import com.ralmelin.arrowgo.audio.Haptics
import com.ralmelin.arrowgo.data.PlayerState
import com.ralmelin.arrowgo.game.GameViewModel
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.random.Random

// Wand: every piece the ViewModel hands back is auto-fired through the same
// outcome path a normal fire uses, staggered 150ms apart. Nothing to clear
// gives a thud and a blocked haptic.
internal suspend fun useWand(
    model: GameViewModel,
    audio: GameAudio,
    haptics: Haptics,
    theme: GameThemeSpec,
    escapes: SnapshotStateList<EscapeFx>,
    scope: CoroutineScope,
    tutorialActive: Boolean,
    levelNumber: Int,
    shakes: SnapshotStateList<ShakeFx>,
    comboPulse: MutableIntState,
    currentPlayer: State<PlayerState>,
    burstRng: Random,
    bursts: SnapshotStateList<BurstFx>,
) {
    val cleared = model.tryUseWand()
    // An empty list means nothing fired, so return before the loop and run no outcome.
    if (cleared.isEmpty()) {
        audio.thud(); haptics.blocked()
        return
    }
    // Pieces fire one at a time in the order returned. Each handleOutcome finishes before its
    // 150ms gap, so four pieces take at least 600ms.
    for (id in cleared) {
        handleOutcome(model.autoFire(id), scope, escapes, bursts, burstRng, shakes, currentPlayer, theme, model, audio, haptics, levelNumber, tutorialActive, comboPulse)
        // The gap also follows the last piece.
        delay(150)
    }
}
