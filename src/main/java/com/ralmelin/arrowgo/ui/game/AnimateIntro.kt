package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

// Ease the board intro in to fully shown, unless it already is.
internal suspend fun animateIntro(intro: Animatable<Float, AnimationVector1D>) {
    // Skips the tween when the intro is already at 1f, so running this again never replays the
    // intro.
    if (intro.value < 1f) intro.animateTo(1f, tween(420, easing = LinearOutSlowInEasing))
}
