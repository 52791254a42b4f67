/*
 * Draws one drifter's fixed random parameters once, at construction.
 */
package com.ralmelin.arrowgo.ui.screens

import kotlin.random.Random

internal class Drifter(rng: Random) {
    val x = rng.nextFloat(); val y = rng.nextFloat()
    /**
     * Ranges from 0.03 up to, but not including, 0.09.
     */
    val speed = 0.03f + rng.nextFloat() * 0.06f
    val angle = rng.nextFloat() * 6.283f                   // initial heading
    val size = 0.05f + rng.nextFloat() * 0.09f
    val turn = if (rng.nextBoolean()) 1 else -1
}
