package com.ralmelin.arrowgo.engine

/** Generation tuning carried from a [Difficulty] into [LevelFactory]. */
data class GenSpec(
    val cols: Int,
    val lengths: IntRange,
    val turnProb: Float,
    val maxTurns: Int,
    val attempts: Int,
    /** Target fraction of pieces escapable at the start — see [LevelFactory]. */
    val escFraction: Float,
)
