/*
 * Random confetti properties, each drawn once at construction from the given Random.
 */
package com.ralmelin.arrowgo.ui.game

import androidx.compose.ui.graphics.Color

import kotlin.random.Random

internal class ConfettiParticle(rng: Random, val color: Color) {
    val x = rng.nextFloat()
    val delay = rng.nextFloat() * 0.35f
    val speed = 0.75f + rng.nextFloat() * 0.6f
    val sway = 14f + rng.nextFloat() * 26f
    /**
     * 6.28 is about 2π, so phase covers roughly one full cycle.
     */
    val phase = rng.nextFloat() * 6.28f
    val radius = 5f + rng.nextFloat() * 7f
}
