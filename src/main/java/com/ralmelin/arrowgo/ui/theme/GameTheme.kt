package com.ralmelin.arrowgo.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** Current game theme. Defaults to [GameThemes.paper]. */
val LocalGameTheme = staticCompositionLocalOf { GameThemes.paper }
