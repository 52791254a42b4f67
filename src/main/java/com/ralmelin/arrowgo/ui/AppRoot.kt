/*
 * Runs navigation among the app's screens with an in-memory stack of Route values and shows
 * whichever route is on top, using an animated fade and slight scale-in. Player progress and
 * settings are collected as state from the application's repository and passed down to each
 * screen. The chosen theme is looked up from the player's themeId and supplied to everything below
 * through LocalGameTheme. Screens navigate only through the push and pop callbacks. Repository
 * writes run in a coroutine scope tied to this composable, and the updated state returns through
 * the same collection to recompose the screens.
 */
package com.ralmelin.arrowgo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.ralmelin.arrowgo.ArrowGoApp
import com.ralmelin.arrowgo.data.PlayerState
import com.ralmelin.arrowgo.data.ProgressRepository
import com.ralmelin.arrowgo.engine.GameMode
import com.ralmelin.arrowgo.ui.game.GameScreen
import com.ralmelin.arrowgo.ui.screens.ChaptersScreen
import com.ralmelin.arrowgo.ui.screens.DailyScreen
import com.ralmelin.arrowgo.ui.screens.LevelGridScreen
import com.ralmelin.arrowgo.ui.screens.LobbyScreen
import com.ralmelin.arrowgo.ui.screens.SettingsScreen
import com.ralmelin.arrowgo.ui.screens.StatsScreen
import com.ralmelin.arrowgo.ui.screens.ThemesScreen
import com.ralmelin.arrowgo.ui.theme.GameThemes
import com.ralmelin.arrowgo.ui.theme.LocalGameTheme
import kotlinx.coroutines.launch

/** Root composable: back-stack navigation between screens, with the player's selected theme provided. */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // The cast assumes the application class is ArrowGoApp, and remember keeps one repository
    // reference across recompositions.
    val repo = remember { (context.applicationContext as ArrowGoApp).repository }
    // Until the repository emits its first value, screens see a default PlayerState, so values
    // such as journeyLevel come from that default at first.
    val player by repo.state.collectAsState(initial = PlayerState())
    val theme = GameThemes.byId(player.themeId)
    val scope = rememberCoroutineScope()

    // The stack starts with Lobby, and pop never removes the last entry, so it is never empty and
    // backStack.last() below always has a value.
    val backStack = remember { mutableStateListOf<Route>(Route.Lobby) }
    fun push(r: Route) = backStack.add(r)
    fun pop() {
        if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
    }
    // With only Lobby left the handler is disabled, so the back action is not consumed here and
    // passes on to other handlers.
    BackHandler(enabled = backStack.size > 1) { pop() }

    CompositionLocalProvider(LocalGameTheme provides theme) {
        // Keyed on the top route, so each push or pop fades the new screen in over 260 ms while
        // scaling it up from 0.96, and fades the old one out over 180 ms.
        AnimatedContent(
            targetState = backStack.last(),
            transitionSpec = { fadeIn(tween(260)) + scaleIn(tween(260), initialScale = 0.96f) togetherWith fadeOut(tween(180)) },
            label = "nav",
        ) { route ->
            when (route) {
                // Journey and Expert resume at the player's stored level for that mode, while Rush
                // and Zen always start at number 1.
                Route.Lobby -> LobbyScreen(
                    player = player,
                    onJourney = { push(Route.Game(GameMode.JOURNEY, player.journeyLevel)) },
                    onExpert = { push(Route.Game(GameMode.EXPERT, player.expertLevel)) },
                    onRush = { push(Route.Game(GameMode.RUSH, 1)) },
                    onZen = { push(Route.Game(GameMode.ZEN, 1)) },
                    onChapters = { push(Route.Chapters) },
                    onDaily = { push(Route.Daily) },
                    onThemes = { push(Route.Themes) },
                    onStats = { push(Route.Stats) },
                    onSettings = { push(Route.Settings) },
                )
                Route.Stats -> StatsScreen(player = player, onBack = { pop() })

                // The value DailyScreen hands back is converted to Int and used as the level
                // number of a DAILY game.
                Route.Daily -> DailyScreen(
                    player = player,
                    onBack = { pop() },
                    onPlayToday = { push(Route.Game(GameMode.DAILY, it.toInt())) },
                )

                Route.Chapters -> ChaptersScreen(
                    player = player,
                    onBack = { pop() },
                    onOpenChapter = { push(Route.LevelGrid(it)) },
                )
                is Route.LevelGrid -> LevelGridScreen(
                    chapter = route.chapter,
                    player = player,
                    onBack = { pop() },
                    onPlay = { push(Route.Game(GameMode.JOURNEY, it)) },
                )

                is Route.Game -> GameScreen(
                    mode = route.mode,
                    levelNumber = route.number,
                    onBack = { pop() },
                )

                // Unlocking applies the theme only when unlockTheme returns true, so a failed
                // purchase leaves the current theme in place.
                Route.Themes -> ThemesScreen(
                    player = player,
                    onBack = { pop() },
                    onApply = { scope.launch { repo.setTheme(it) } },
                    onUnlock = { id, price -> scope.launch { if (repo.unlockTheme(id, price)) repo.setTheme(id) } },
                )

                Route.Settings -> SettingsScreen(
                    player = player,
                    onBack = { pop() },
                    onSound = { scope.launch { repo.setSound(it) } },
                    onHaptics = { scope.launch { repo.setHaptics(it) } },
                    onReducedMotion = { scope.launch { repo.setReducedMotion(it) } },
                )
            }
        }
    }
}
