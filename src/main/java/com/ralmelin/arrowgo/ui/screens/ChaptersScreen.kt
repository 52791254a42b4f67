/*
 * Draws the journey screens: a scrolling list of chapter cards and a four-column grid of one
 * chapter's levels, both read from PlayerState. Chapters are zero-based and each covers 20 levels,
 * while journeyLevel and the global level numbers are one-based, so the level for chapter c and
 * local slot l is c * 20 + l. ChaptersScreen works out the current chapter and builds a
 * ChapterCard for each index, which shows a SilhouettePreview thumbnail, a cleared-level bar and a
 * star total. LevelGridScreen maps its 20 local slots to global level numbers and hands each one
 * to LevelTile. The screens keep no state of their own beyond the remembered preview mask; every
 * unlock decision is recomputed from journeyLevel on each composition.
 */
package com.ralmelin.arrowgo.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralmelin.arrowgo.data.PlayerState
import com.ralmelin.arrowgo.engine.ShapeCatalog
import com.ralmelin.arrowgo.engine.ShapeMask
import com.ralmelin.arrowgo.ui.components.ScreenHeader
import com.ralmelin.arrowgo.ui.components.ThemedBackground
import com.ralmelin.arrowgo.ui.theme.LocalGameTheme

/**
 * Journey map — chapters listed vertically with star count and progress.
 * Chapters up to the current one are unlocked; later ones are locked.
 */
@Composable
fun ChaptersScreen(
    player: PlayerState,
    onBack: () -> Unit,
    onOpenChapter: (Int) -> Unit
) {
    val theme = LocalGameTheme.current
    // Maps the one-based journeyLevel to a zero-based chapter: levels 1 to 20 give chapter 0, and
    // level 21 gives (21 - 1) / 20 = 1.
    val currentChapter = (player.journeyLevel - 1) / 20
    // Shows chapters 0 through currentChapter + 5, so five locked chapters always follow the
    // current one. For example, current chapter 2 gives 8 cards with indices 0 to 7.
    val visibleChapters = currentChapter + 6 // show a few locked ones ahead

    ThemedBackground(theme) {
        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ScreenHeader(
                title = "Levels",
                subtitle = "chapter ${currentChapter + 1} • level ${player.journeyLevel}",
                onBack = onBack
            )

            LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The count overload of items supplies the zero-based index, which is used
                // directly as the chapter number.
                items(visibleChapters) { chapter ->
                    val unlocked = chapter <= currentChapter
                    // A locked card is blocked twice: its clickable is disabled, and the lambda
                    // checks the chapter again before calling onOpenChapter.
                    ChapterCard(
                        chapter = chapter,
                        player = player,
                        unlocked = unlocked,
                        onClick = { if (chapter <= currentChapter) onOpenChapter(chapter) }
                    )
                }
            }
        }
    }
}

/**
 * One row of the chapter list. The card is tappable and raised only when unlocked, and its
 * progress comes from the same chapter * 20 + l numbering that LevelGridScreen uses.
 */
@Composable
private fun ChapterCard(
    chapter: Int,
    player: PlayerState,
    unlocked: Boolean,
    onClick: () -> Unit
) {
    val theme = LocalGameTheme.current
    val family = ShapeCatalog.familyForChapter(chapter)
    val stars = player.chapterStars(chapter)
    // Counts the levels in this chapter that have at least one star. Chapter 1 checks levels 21 to
    // 40; the result falls between 0 and 20 and sets the progress bar.
    val cleared = (1..20).count { l ->
        player.starsFor(chapter * 20 + l) > 0
    }

    Surface(
        modifier = Modifier.fillMaxWidth().clickable(enabled = unlocked, onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = theme.paper,
        shadowElevation = if (unlocked) 3.dp else 0.dp
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Preview tile: a small shape thumbnail.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(theme.bgTop),
                contentAlignment = Alignment.Center
            ) {
                if (unlocked) {
                    // The thumbnail is built from the first shape of the chapter's family and
                    // remembered with chapter as the key, so it is rebuilt only when the chapter
                    // changes, not on every recomposition.
                    val previewMask = remember(chapter) { family.shapes.first().build(16, chapter.toLong()) }
                    SilhouettePreview(mask = previewMask)
                } else {
                    Icon(Icons.Filled.Lock, "Locked", tint = theme.inkSoft.copy(alpha = 0.5f))
                }
            }
            Spacer(Modifier.width(14.dp))

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Chapter ${chapter + 1}",
                    color = if (unlocked) theme.ink else theme.inkSoft,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    family.label,
                    color = theme.inkSoft,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(6.dp))
                // Mini progress bar
                Box(
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp))
                        .background(theme.ink.copy(alpha = 0.08f)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The fill fraction is cleared / 20, so 5 cleared levels fill a quarter of the
                    // track and 0 leaves it empty.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(cleared / 20f)
                            .height(6.dp)
                            .background(theme.accent)
                    )
                }
            }

            Spacer(Modifier.width(12.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Filled.Star, null, modifier = Modifier.size(18.dp), tint = theme.gold)
                // The total of 60 is 20 levels times the 3 stars that each LevelTile can show.
                Text(
                    "$stars/60",
                    color = if (unlocked) theme.ink else theme.inkSoft,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Draws each cell of a ShapeMask as a rounded square, scaled to fit the canvas and centred within
 * it.
 */
@Composable
fun SilhouettePreview(mask: ShapeMask, modifier: Modifier = Modifier.fillMaxSize().padding(8.dp)) {
    val theme = LocalGameTheme.current
    Canvas(modifier = modifier) {
        // Takes the smaller of the two per-axis sizes so that the whole grid fits with square
        // cells. On a 56 by 56 canvas with 8 columns and 4 rows, cell = min(7, 14) = 7.
        val cell = minOf(size.width / mask.cols, size.height / mask.rows)
        // Any width left over is split evenly on both sides. Continuing the example, ox = 0 and oy
        // = (56 - 28) / 2 = 14, which centres the shape vertically.
        val ox = (size.width - mask.cols * cell) / 2f
        val oy = (size.height - mask.rows * cell) / 2f
        for (cc in mask.cells) {
            // Each square is inset by 6% of a cell on every side and drawn at 88% of the cell
            // size, so neighbouring cells are separated by a 12% gap.
            drawRoundRect(
                color = theme.ink.copy(alpha = 0.75f),
                topLeft = Offset(ox + cc.col * cell + cell * 0.06f, oy + cc.row * cell + cell * 0.06f),
                size = Size(cell * 0.88f, cell * 0.88f),
                cornerRadius = CornerRadius(cell * 0.22f)
            )
        }
    }
}

/** Level grid for one chapter — 20 numbered tiles, each with stars and locked state. */
@Composable
fun LevelGridScreen(
    chapter: Int,
    player: PlayerState,
    onBack: () -> Unit,
    onPlay: (Int) -> Unit
) {
    val theme = LocalGameTheme.current
    // The same family lookup as ChapterCard, so the header label matches the card the player
    // tapped.
    val family = ShapeCatalog.familyForChapter(chapter)

    ThemedBackground(theme) {
        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ScreenHeader(
                title = "Chapter ${chapter + 1}",
                subtitle = "${family.label} • ${player.chapterStars(chapter)}/60 stars",
                onBack = onBack
            )

            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Local level numbers 1 to 20 are shown on the tiles; the global number is worked
                // out separately for each tile.
                val levels = (1..20).toList()
                items(levels) { lvl ->
                    val currentLevel = player.journeyLevel
                    // Converts to a global level: chapter 2, slot 5 gives 2 * 20 + 5 = 45.
                    val levelNumber = chapter * 20 + lvl
                    // The level equal to journeyLevel counts as unlocked and is also flagged as
                    // current. This agrees with ChaptersScreen, because an unlocked chapter's
                    // first level, c * 20 + 1, is never above journeyLevel.
                    val unlocked = levelNumber <= currentLevel
                    val stars = player.starsFor(levelNumber)
                    LevelTile(
                        number = lvl,
                        stars = stars,
                        unlocked = unlocked,
                        isCurrent = levelNumber == currentLevel,
                        onClick = { if (unlocked) onPlay(levelNumber) }
                    )
                }
            }
        }
    }
}

/**
 * One square tile in the level grid. A locked tile shows only a lock icon; an unlocked tile shows
 * its local number and three star slots.
 */
@Composable
private fun LevelTile(
    number: Int,
    stars: Int,
    unlocked: Boolean,
    isCurrent: Boolean,
    onClick: () -> Unit
) {
    val theme = LocalGameTheme.current
    // Locked is checked first, so a locked level keeps the faded background even if it has stars.
    // Only unlocked levels with stars get the gold tint.
    val bg = when {
        !unlocked -> theme.paper.copy(alpha = 0.5f)
        stars > 0 -> theme.gold.copy(alpha = 0.22f)
        else -> theme.paper
    }
    // Only the current level gets the accent ring. It is applied with then, before clickable, and
    // uses the same 16 dp corner radius as the Surface shape, so the ring follows the tile's
    // outline.
    val ringMod = if (isCurrent) Modifier.border(2.dp, theme.accent, RoundedCornerShape(16.dp)) else Modifier
    Surface(
        modifier = Modifier.aspectRatio(1f)
            .then(ringMod)
            .clickable(enabled = unlocked, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = bg,
        shadowElevation = if (unlocked) 2.dp else 0.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (!unlocked) {
                Icon(Icons.Filled.Lock, "Locked", modifier = Modifier.size(18.dp), tint = theme.inkSoft.copy(alpha = 0.4f))
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("$number", color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(2.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        // Always draws three stars, filling those with index below stars. A value
                        // of 2 lights the first two, 0 leaves all three faint, and any value of 3
                        // or more lights all three.
                        for (i in 0 until 3) {
                            Icon(
                                Icons.Filled.Star, null,
                                modifier = Modifier.size(10.dp),
                                tint = if (i < stars) theme.gold else theme.ink.copy(alpha = 0.12f)
                            )
                        }
                    }
                }
            }
        }
    }
}
