/*
 * Defines eight fixed board palettes as GameThemeSpec values and turns a theme id string into one
 * of them. Each spec sets an id, a label, a price and its background, paper, ink and signal
 * colours. Some specs also pass onAccent, snakePalette or darkChrome, and the rest leave those to
 * GameThemeSpec. The list all sets the lookup order, and byId scans that list, returning paper
 * when nothing matches.
 */
package com.ralmelin.arrowgo.ui.theme

import androidx.compose.ui.graphics.Color

/** Built-in board palettes; [byId] falls back to [paper] for unknown ids. */
object GameThemes {

    /**
     * Colours are 0xAARRGGBB. paperEdge and silhouetteWash reuse ink's RGB at low alpha:
     * 0x1A is 26/255, about 10%, and 0x0C is about 5%. A price of 0 keeps this fallback theme
     * free.
     */
    val paper = GameThemeSpec(
        id = "paper",
        label = "Paper Ink",
        price = 0,
        bgTop = Color(0xFFF1F3FA),
        bgBottom = Color(0xFFDEE4F2),
        paper = Color(0xFFFDFCF8),
        paperEdge = Color(0x1A1A1F3A),
        silhouetteWash = Color(0x0C1A1F3A),
        ink = Color(0xFF1A1F3A),
        inkSoft = Color(0xFF5A6180),
        accent = Color(0xFF1E7BFF),
        blocked = Color(0xFFE0332C),
        gold = Color(0xFFF5A623),
    )

    /**
     * The first dark theme: paperEdge and silhouetteWash switch from an ink tint to white, at 0x33
     * (20%) and 0x14 (about 8%), and darkChrome is true.
     */
    val midnight = GameThemeSpec(
        id = "midnight",
        label = "Midnight",
        price = 150,
        bgTop = Color(0xFF141A36),
        bgBottom = Color(0xFF0A0E20),
        paper = Color(0xFF1B2142),
        paperEdge = Color(0x33FFFFFF),
        silhouetteWash = Color(0x14FFFFFF),
        ink = Color(0xFFE8ECFF),
        inkSoft = Color(0xFF8B93B8),
        accent = Color(0xFF4D9FFF),
        blocked = Color(0xFFFF5D55),
        gold = Color(0xFFFFC64D),
        darkChrome = true,
    )

    /**
     * Uses the same alpha pattern as paper but over its own ink, with 0x1A for the edge and 0x0D
     * for the wash. Candy is one of only two themes, with neon, that pass their own snakePalette,
     * and here it holds six colours.
     */
    val candy = GameThemeSpec(
        id = "candy",
        label = "Candy",
        price = 150,
        bgTop = Color(0xFFFDF1F7),
        bgBottom = Color(0xFFF3E3F5),
        paper = Color(0xFFFFFAF5),
        paperEdge = Color(0x1A3A2A3F),
        silhouetteWash = Color(0x0D3A2A3F),
        ink = Color(0xFF3A2A3F),
        inkSoft = Color(0xFF8A7690),
        accent = Color(0xFF7B4DFF),
        blocked = Color(0xFFE0332C),
        gold = Color(0xFFF5A623),
        snakePalette = listOf(
            Color(0xFFFF6B9D),
            Color(0xFF4DA3FF),
            Color(0xFF9B5DE5),
            Color(0xFF00BBA8),
            Color(0xFFFF9E42),
            Color(0xFFF15BB5),
        ),
    )

    /**
     * Here paperEdge and silhouetteWash take the accent cyan instead of ink, at 0x40 (about 25%)
     * and 0x14 (about 8%). onAccent matches bgBottom, as in blueprint.
     */
    val neon = GameThemeSpec(
        id = "neon",
        label = "Neon",
        price = 300,
        bgTop = Color(0xFF190B33),
        bgBottom = Color(0xFF0D0221),
        paper = Color(0xFF1E1140),
        paperEdge = Color(0x4000F5D4),
        silhouetteWash = Color(0x1400F5D4),
        ink = Color(0xFFE9E4FF),
        inkSoft = Color(0xFF9C90C8),
        accent = Color(0xFF00F5D4),
        blocked = Color(0xFFFF3D81),
        gold = Color(0xFFFEE440),
        onAccent = Color(0xFF0D0221),
        snakePalette = listOf(
            Color(0xFF00F5D4),
            Color(0xFFF15BB5),
            Color(0xFFFEE440),
            Color(0xFF00BBF9),
            Color(0xFF9B5DE5),
        ),
        darkChrome = true,
    )

    /**
     * paperEdge is white at 0x59 (about 35%), the strongest edge alpha of the eight themes.
     * onAccent repeats bgBottom, the same pairing neon uses.
     */
    val blueprint = GameThemeSpec(
        id = "blueprint",
        label = "Blueprint",
        price = 150,
        bgTop = Color(0xFF16437E),
        bgBottom = Color(0xFF0A2145),
        paper = Color(0xFF123A75),
        paperEdge = Color(0x59FFFFFF),
        silhouetteWash = Color(0x14FFFFFF),
        ink = Color(0xFFF2F6FF),
        inkSoft = Color(0xFF9FB8DE),
        accent = Color(0xFF7FD1FF),
        blocked = Color(0xFFFF7A66),
        gold = Color(0xFFFFD166),
        onAccent = Color(0xFF0A2145),
        darkChrome = true,
    )

    /**
     * A light theme with an ink-tinted edge and wash at 0x1A and 0x0D. Like paper and forest, it
     * sets none of onAccent, snakePalette or darkChrome.
     */
    val sunset = GameThemeSpec(
        id = "sunset",
        label = "Sunset",
        price = 150,
        bgTop = Color(0xFFFFE0B2),
        bgBottom = Color(0xFFFFAB8A),
        paper = Color(0xFFFFF6E8),
        paperEdge = Color(0x1A5A2A3C),
        silhouetteWash = Color(0x0D5A2A3C),
        ink = Color(0xFF5A2A3C),
        inkSoft = Color(0xFFA06A79),
        accent = Color(0xFFFF5D73),
        blocked = Color(0xFFC62828),
        gold = Color(0xFFF5A623),
    )

    /**
     * Follows the same light pattern as sunset: edge and wash are ink at 0x1A and 0x0D, and there
     * are no optional overrides.
     */
    val forest = GameThemeSpec(
        id = "forest",
        label = "Forest",
        price = 150,
        bgTop = Color(0xFFE7F0E2),
        bgBottom = Color(0xFFC9DEC4),
        paper = Color(0xFFFAF8EF),
        paperEdge = Color(0x1A24402B),
        silhouetteWash = Color(0x0D24402B),
        ink = Color(0xFF24402B),
        inkSoft = Color(0xFF6C8672),
        accent = Color(0xFF2E7D5B),
        blocked = Color(0xFFC65B2A),
        gold = Color(0xFFD9A62E),
    )

    /**
     * bgTop and bgBottom are both opaque pure black, so paper is the only background
     * colour that differs from black.
     */
    val amoled = GameThemeSpec(
        id = "amoled",
        label = "AMOLED",
        price = 250,
        bgTop = Color(0xFF000000),
        bgBottom = Color(0xFF000000),
        paper = Color(0xFF0D0D0F),
        paperEdge = Color(0x40FFFFFF),
        silhouetteWash = Color(0x12FFFFFF),
        ink = Color(0xFFF5F5F5),
        inkSoft = Color(0xFF9A9AA5),
        accent = Color(0xFF3D8BFF),
        blocked = Color(0xFFFF5D55),
        gold = Color(0xFFFFC64D),
        darkChrome = true,
    )

    /**
     * Holds all eight themes in a fixed order. byId searches only this list, so a theme missing
     * from it can never be found by id. If two themes shared an id, the one listed earlier would
     * win.
     */
    val all: List<GameThemeSpec> = listOf(
        paper, midnight, candy, neon, blueprint, sunset, forest, amoled,
    )

    /**
     * Example: byId("neon") returns neon. byId(null) and byId("retro") match no entry, because
     * every id is a non-null string, so both return paper.
     */
    fun byId(id: String?): GameThemeSpec = all.firstOrNull { it.id == id } ?: paper
}
