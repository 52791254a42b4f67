/*
 * Builds eleven random debris particles for one cell, fanned around the piece's direction, with
 * progress animating from 0.
 */
package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.Color

import com.ralmelin.arrowgo.engine.Direction

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.random.Random

/** Debris burst of particles spread around a piece's direction. */
internal class BurstFx(
    val row: Int,
    val col: Int,
    val direction: Direction,
    palette: List<Color>,
    rng: Random,
) {
    class Particle(
        val angle: Float,
        val speed: Float,
        val size: Float,
        val color: Color,
    )

    val progress: Animatable<Float, AnimationVector1D> = Animatable(0f)
    /**
     * Direction angle in radians, with rows as y; dRow 0 and dCol 1 gives 0.
     */
    private val base = atan2(direction.dRow.toFloat(), direction.dCol.toFloat())
    val particles: List<Particle> = List(11) {
        /**
         * Angles fall within 0.4π either side of base, speed spans 1.1 to 2.8 and size 0.05 to
         * 0.12; an empty palette makes nextInt throw.
         */
        Particle(
            angle = base + (rng.nextFloat() - 0.5f) * (PI.toFloat() * 0.8f),
            speed = 1.1f + rng.nextFloat() * 1.7f,
            size = 0.05f + rng.nextFloat() * 0.07f,
            color = palette[rng.nextInt(palette.size)],
        )
    }
}
