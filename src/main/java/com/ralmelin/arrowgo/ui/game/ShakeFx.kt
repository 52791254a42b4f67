package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.ralmelin.arrowgo.engine.EscapeEngine
import com.ralmelin.arrowgo.engine.Piece

// Shake effect for a piece along its travel, driven by `progress`.
class ShakeFx(val piece: Piece, val travel: EscapeEngine.Travel) {
    /**
     * Starts at 0f, so each new ShakeFx begins at the start of its shake.
     */
    val progress: Animatable<Float, AnimationVector1D> = Animatable(0f)
}
