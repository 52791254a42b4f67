package com.ralmelin.arrowgo.ui.theme

import androidx.compose.ui.graphics.Color

data class GameThemeSpec(
    val id: String,
    val label: String,
    val price: Int,
    val bgTop: Color,
    val bgBottom: Color,
    val paper: Color,
    val paperEdge: Color,
    val silhouetteWash: Color,
    val ink: Color,
    val inkSoft: Color,
    val accent: Color,
    val blocked: Color,
    val gold: Color,
    /** Text color on top of accent. */
    val onAccent: Color = Color.White,
    /** Empty = always [ink]. Non-empty = cycles by piece id. */
    val snakePalette: List<Color> = emptyList(),
    val darkChrome: Boolean = false,
) {
    /**
     * mod, not %, keeps the index non-negative; e.g. id -1 with 3 colors picks index 2.
     */
    fun snakeColor(pieceId: Int): Color =
        if (snakePalette.isEmpty()) ink else snakePalette[pieceId.mod(snakePalette.size)]
}
