package com.ralmelin.arrowgo.ui.theme

import androidx.compose.ui.graphics.Color

/** Built-in board palettes; [byId] falls back to [paper] for unknown ids. */
object GameThemes {

    /**
     * Colours are 0xAARRGGBB. matchingPair and matchedOverlay reuse gridLine's RGB at low alpha:
     * 0x1A is 26/255, about 10%, and 0x0C is about 5%. A priceCoins of 0 keeps this fallback theme
     * free.
     */
    val paper = GameThemeSpec(
        id = "paper",
        displayName = "Paper Ink",
        priceCoins = 0,
        boardBg = Color(0xFFF1F3FA),
        cellBg = Color(0xFFDEE4F2),
        cellBorder = Color(0xFFFDFCF8),
        matchingPair = Color(0x1A1A1F3A),
        matchedOverlay = Color(0x0C1A1F3A),
        gridLine = Color(0xFF1A1F3A),
        boardBorder = Color(0xFF5A6180),
        boardBorderWhenActive = Color(0xFF1E7BFF),
        arrowNormal = Color(0xFFE0332C),
        arrowHighlight = Color(0xFFF5A623),
    )

    val midnight = GameThemeSpec(
        id = "midnight",
        displayName = "Midnight",
        priceCoins = 150,
        boardBg = Color(0xFF141A36),
        cellBg = Color(0xFF0A0E20),
        cellBorder = Color(0xFF1B2142),
        matchingPair = Color(0x33FFFFFF),
        matchedOverlay = Color(0x14FFFFFF),
        gridLine = Color(0xFFE8ECFF),
        boardBorder = Color(0xFF8B93B8),
        boardBorderWhenActive = Color(0xFF4D9FFF),
        arrowNormal = Color(0xFFFF5D55),
        arrowHighlight = Color(0xFFFFC64D),
        arrowGlow = true,
    )

    val candy = GameThemeSpec(
        id = "candy",
        displayName = "Candy",
        priceCoins = 150,
        boardBg = Color(0xFFFDF1F7),
        cellBg = Color(0xFFF3E3F5),
        cellBorder = Color(0xFFFFFAF5),
        matchingPair = Color(0x1A3A2A3F),
        matchedOverlay = Color(0x0D3A2A3F),
        gridLine = Color(0xFF3A2A3F),
        boardBorder = Color(0xFF8A7690),
        boardBorderWhenActive = Color(0xFF7B4DFF),
        arrowNormal = Color(0xFFE0332C),
        arrowHighlight = Color(0xFFF5A623),
        arrowPaletteOverride = listOf(
            Color(0xFFFF6B9D),
            Color(0xFF4DA3FF),
            Color(0xFF9B5DE5),
            Color(0xFF00BBA8),
            Color(0xFFFF9E42),
            Color(0xFFF15BB5),
        ),
    )

    /**
     * Here the pair tints take the active-border cyan instead of gridLine, at 0x40 (about 25%) and
     * 0x14 (about 8%). arrowOutline matches cellBg, as in blueprint.
     */
    val neon = GameThemeSpec(
        id = "neon",
        displayName = "Neon",
        priceCoins = 300,
        boardBg = Color(0xFF190B33),
        cellBg = Color(0xFF0D0221),
        cellBorder = Color(0xFF1E1140),
        matchingPair = Color(0x4000F5D4),
        matchedOverlay = Color(0x1400F5D4),
        gridLine = Color(0xFFE9E4FF),
        boardBorder = Color(0xFF9C90C8),
        boardBorderWhenActive = Color(0xFF00F5D4),
        arrowNormal = Color(0xFFFF3D81),
        arrowHighlight = Color(0xFFFEE440),
        arrowOutline = Color(0xFF0D0221),
        arrowPaletteOverride = listOf(
            Color(0xFF00F5D4),
            Color(0xFFF15BB5),
            Color(0xFFFEE440),
            Color(0xFF00BBF9),
            Color(0xFF9B5DE5),
        ),
        arrowGlow = true,
    )

    val blueprint = GameThemeSpec(
        id = "blueprint",
        displayName = "Blueprint",
        priceCoins = 150,
        boardBg = Color(0xFF16437E),
        cellBg = Color(0xFF0A2145),
        cellBorder = Color(0xFF123A75),
        matchingPair = Color(0x59FFFFFF),
        matchedOverlay = Color(0x14FFFFFF),
        gridLine = Color(0xFFF2F6FF),
        boardBorder = Color(0xFF9FB8DE),
        boardBorderWhenActive = Color(0xFF7FD1FF),
        arrowNormal = Color(0xFFFF7A66),
        arrowHighlight = Color(0xFFFFD166),
        arrowOutline = Color(0xFF0A2145),
        arrowGlow = true,
    )

    val sunset = GameThemeSpec(
        id = "sunset",
        displayName = "Sunset",
        priceCoins = 150,
        boardBg = Color(0xFFFFE0B2),
        cellBg = Color(0xFFFFAB8A),
        cellBorder = Color(0xFFFFF6E8),
        matchingPair = Color(0x1A5A2A3C),
        matchedOverlay = Color(0x0D5A2A3C),
        gridLine = Color(0xFF5A2A3C),
        boardBorder = Color(0xFFA06A79),
        boardBorderWhenActive = Color(0xFFFF5D73),
        arrowNormal = Color(0xFFC62828),
        arrowHighlight = Color(0xFFF5A623),
    )

    val forest = GameThemeSpec(
        id = "forest",
        displayName = "Forest",
        priceCoins = 150,
        boardBg = Color(0xFFE7F0E2),
        cellBg = Color(0xFFC9DEC4),
        cellBorder = Color(0xFFFAF8EF),
        matchingPair = Color(0x1A24402B),
        matchedOverlay = Color(0x0D24402B),
        gridLine = Color(0xFF24402B),
        boardBorder = Color(0xFF6C8672),
        boardBorderWhenActive = Color(0xFF2E7D5B),
        arrowNormal = Color(0xFFC65B2A),
        arrowHighlight = Color(0xFFD9A62E),
    )

    /**
     * Board and cell backgrounds are both opaque pure black, so cellBorder is the only background
     * colour that differs from black.
     */
    val amoled = GameThemeSpec(
        id = "amoled",
        displayName = "AMOLED",
        priceCoins = 250,
        boardBg = Color(0xFF000000),
        cellBg = Color(0xFF000000),
        cellBorder = Color(0xFF0D0D0F),
        matchingPair = Color(0x40FFFFFF),
        matchedOverlay = Color(0x12FFFFFF),
        gridLine = Color(0xFFF5F5F5),
        boardBorder = Color(0xFF9A9AA5),
        boardBorderWhenActive = Color(0xFF3D8BFF),
        arrowNormal = Color(0xFFFF5D55),
        arrowHighlight = Color(0xFFFFC64D),
        arrowGlow = true,
    )

    /**
     * Declared after every theme because object properties initialise top to bottom; placed above
     * them, this list would hold nulls. A theme left out of it can never be returned by byId.
     */
    val all: List<GameThemeSpec> = listOf(
        paper, midnight, candy, neon, blueprint, sunset, forest, amoled,
    )

    /**
     * Unknown and null ids both resolve to paper, so a stored id for a removed theme still yields
     * a usable, free palette. Ids are matched in list order, so a duplicate id always returns the
     * earlier entry.
     */
    fun byId(id: String?): GameThemeSpec = all.firstOrNull { it.id == id } ?: paper
}
