package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralmelin.arrowgo.engine.EscapeEngine
import com.ralmelin.arrowgo.engine.Piece
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec
import kotlinx.coroutines.delay
import kotlin.random.Random

// Impact burst: wait until the head reaches the cell where it stops (its share
// of the slide duration), then spawn a burst there in theme and piece colours.
// The burst removes itself once its animation ends.
internal suspend fun animateBurst(
    durationMs: Int,
    travel: EscapeEngine.Travel,
    fx: EscapeFx,
    piece: Piece,
    theme: GameThemeSpec,
    burstRng: Random,
    bursts: SnapshotStateList<BurstFx>,
) {
    // The wait is the head's share of the slide. For example, durationMs 300, headDist 2 and
    // slideCells 6 gives 100ms. A zero headDist is raised to 1ms.
    delay((durationMs.toFloat() * travel.headDist / fx.slideCells).toLong().coerceAtLeast(1L))
    // The stop cell is headDist steps from the head along the piece's direction.
    val row = piece.head.row + travel.headDist * piece.direction.dRow
    val col = piece.head.col + travel.headDist * piece.direction.dCol
    val colors = listOf(theme.ink, theme.ink, theme.accent, theme.gold, theme.snakeColor(piece.id))
    val burst = BurstFx(row, col, piece.direction, colors, burstRng)
    bursts.add(burst)
    burst.progress.animateTo(1f, tween(430, easing = LinearOutSlowInEasing))
    bursts.remove(burst)
}
