/*
 * Holds the player's progress, currencies, settings and lifetime counters as one immutable value,
 * with lookups derived from it for per-level stars, chapter star totals and tap accuracy.
 */
package com.ralmelin.arrowgo.data

/**
 * Immutable snapshot of the player's progress, settings and lifetime stats.
 */
data class PlayerState(
    val journeyLevel: Int = 1,     // current main-journey level, 1-based
    val expertLevel: Int = 1,
    val rushBestScore: Int = 0,
    val stars: Map<Int, Int> = emptyMap(), // journey level -> stars earned

    val coins: Int = 50,
    val hints: Int = 3,
    val wands: Int = 1,

    val soundOn: Boolean = true,
    val hapticsOn: Boolean = true,
    val reducedMotion: Boolean = false,

    val themeId: String = "paper",
    val unlockedThemes: Set<String> = setOf("paper"),

    val tutorialDone: Boolean = false,
    val clearedDailyDays: Set<Long> = emptySet(),

    // lifetime stats
    val arrowsEscaped: Long = 0,
    val levelsCleared: Int = 0,
    val perfectClears: Int = 0,
    val bestCombo: Int = 0,
    val totalTaps: Long = 0,
    val blockedTaps: Long = 0,
) {
    /**
     * A level with no entry in the map counts as zero stars.
     */
    fun starsFor(level: Int): Int = stars[level] ?: 0
    /**
     * Chapter c covers levels c*20+1 through c*20+20, so chapter 0 sums levels 1–20 and chapter 1
     * sums levels 21–40.
     */
    fun chapterStars(chapter: Int): Int =
        (1..20).sumOf { level -> starsFor(chapter * 20 + level) }
    /**
     * Integer division truncates, so 9 taps with 2 blocked gives 700/9 = 77; before any tap it
     * reports 100 rather than dividing by zero.
     */
    val accuracyPercent: Int
        get() = if (totalTaps == 0L) 100 else ((totalTaps - blockedTaps) * 100 / totalTaps).toInt()
}
