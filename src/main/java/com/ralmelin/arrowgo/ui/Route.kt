package com.ralmelin.arrowgo.ui

import com.ralmelin.arrowgo.engine.GameMode

/** Navigation destinations, including the `Game` route for a mode and level number. */
sealed interface Route {
    data object Lobby : Route
    data object Daily : Route
    data object Chapters : Route
    data object Stats : Route
    data object Settings : Route
    data object Themes : Route
    data class LevelGrid(val chapter: Int) : Route
    /**
     * Data class, so two Game routes are equal when mode and number both match.
     */
    data class Game(val mode: GameMode, val number: Int) : Route
}
