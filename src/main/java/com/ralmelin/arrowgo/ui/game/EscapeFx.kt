package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.Color

import com.ralmelin.arrowgo.engine.EscapeEngine
import com.ralmelin.arrowgo.engine.Piece

/** An arrow piece sliding off the board. */
internal class EscapeFx(
    val piece: Piece,
    val travel: EscapeEngine.Travel,
    val color: Color,
) {
    /**
     * Starts at 0f. With headDist 3 and a 4-cell body, slideCells below is 3 + 4 + 2 = 9.
     */
    val progress: Animatable<Float, AnimationVector1D> = Animatable(0f)

    /** Cells to slide: distance ahead of the head, plus the body length, plus two. */
    val slideCells: Int
        get() = travel.headDist + piece.body.size + 2
}
