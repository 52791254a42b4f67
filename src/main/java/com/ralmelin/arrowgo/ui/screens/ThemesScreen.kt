/*
 * Shows every game theme as a card in a two-column grid, with a small drawn arena in the theme's
 * own colors and a status marker: a check if applied, "Apply" if owned, otherwise its price.
 * ThemesScreen builds the applied, owned and affordable flags for each card from one PlayerState
 * and passes them to ThemeCard. Tapping a card calls onApply for an owned theme, calls onUnlock
 * with the price when coins cover it, and otherwise does nothing. ThemeCard draws its preview
 * through drawSnake, which strokes a polyline and caps it with a triangular head. The screen keeps
 * no state of its own, so updates show only when a new PlayerState is passed in.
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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.arrowgo.data.PlayerState
import com.ralmelin.arrowgo.ui.components.CoinChip
import com.ralmelin.arrowgo.ui.components.ScreenHeader
import com.ralmelin.arrowgo.ui.components.ThemedBackground
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec
import com.ralmelin.arrowgo.ui.theme.GameThemes
import com.ralmelin.arrowgo.ui.theme.LocalGameTheme
import kotlin.math.hypot

@Composable
fun ThemesScreen(
    player: PlayerState,
    onBack: () -> Unit,
    onApply: (String) -> Unit,
    onUnlock: (String, Int) -> Unit,
) {
    // The header, coin chip and card chrome use the currently active theme, while each card's
    // preview uses its own spec colors.
    val theme = LocalGameTheme.current
    ThemedBackground(theme) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars),
        ) {
            ScreenHeader(
                title = "Themes",
                subtitle = "make it yours",
                onBack = onBack,
                right = { CoinChip(player.coins, theme) },
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // All three flags for a card are read from the same player snapshot, so what the
                // card shows agrees with what the click does.
                items(GameThemes.all) { spec ->
                    ThemeCard(
                        spec = spec,
                        applied = player.themeId == spec.id,
                        owned = spec.id in player.unlockedThemes,
                        affordable = player.coins >= spec.price,
                        onClick = {
                            when {
                                // Ownership is checked first, so an owned theme never triggers a
                                // purchase even when coins would cover it, and tapping the
                                // already-applied theme calls onApply again.
                                spec.id in player.unlockedThemes -> onApply(spec.id)
                                // The when has no else branch, so an unowned theme the player
                                // cannot afford ignores the tap. For example, 80 coins against a
                                // price of 100 matches neither branch.
                                player.coins >= spec.price -> onUnlock(spec.id, spec.price)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Renders one theme tile. It only displays the flags it receives and forwards the tap to onClick,
 * so the purchase or apply decision stays in ThemesScreen.
 */
@Composable
private fun ThemeCard(
    spec: GameThemeSpec,
    applied: Boolean,
    owned: Boolean,
    affordable: Boolean,
    onClick: () -> Unit,
) {
    val theme = LocalGameTheme.current
    val shape = RoundedCornerShape(20.dp)
    // The accent border is added only for the applied theme. Otherwise then receives an empty
    // Modifier and adds nothing.
    Surface(
        modifier = Modifier
            .then(
                if (applied) Modifier.border(2.dp, theme.accent, shape) else Modifier,
            )
            .clickable(onClick = onClick),
        shape = shape,
        color = theme.paper,
        shadowElevation = 3.dp,
    ) {
        Column(Modifier.padding(10.dp)) {
            // Mini arena preview drawn in the theme's own colors.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.4f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.verticalGradient(listOf(spec.bgTop, spec.bgBottom))),
                contentAlignment = Alignment.Center,
            ) {
                // The 10dp padding shrinks the drawing area, so w and h below are the inner size
                // and every position is a fraction of it.
                Canvas(Modifier.fillMaxSize().padding(10.dp)) {
                    val w = size.width
                    val h = size.height
                    // The paper panel is inset 8% on each side and sized at 84%, so 0.08 + 0.84 +
                    // 0.08 fills exactly the full width and height.
                    drawRoundRect(
                        color = spec.paper,
                        topLeft = Offset(w * 0.08f, h * 0.08f),
                        size = Size(w * 0.84f, h * 0.84f),
                        cornerRadius = CornerRadius(w * 0.07f),
                    )
                    // Line width and head size all scale from this value. With h = 100, the stroke
                    // is 10, so each head is 14 long and 20 wide.
                    val stroke = h * 0.10f
                    // three little snakes
                    drawSnake(
                        stroke,
                        listOf(Offset(w * 0.20f, h * 0.70f), Offset(w * 0.20f, h * 0.32f), Offset(w * 0.46f, h * 0.32f)),
                        spec.snakeColor(0),
                    )
                    drawSnake(
                        stroke,
                        listOf(Offset(w * 0.42f, h * 0.72f), Offset(w * 0.72f, h * 0.72f)),
                        spec.snakeColor(1),
                    )
                    drawSnake(
                        stroke,
                        listOf(Offset(w * 0.78f, h * 0.70f), Offset(w * 0.78f, h * 0.30f)),
                        spec.accent,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    spec.label,
                    color = theme.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // Marker priority is applied, then owned, then price, so an applied theme shows
                // only the check.
                when {
                    applied -> Icon(
                        Icons.Filled.Check,
                        contentDescription = "Applied",
                        tint = theme.accent,
                        modifier = Modifier.size(18.dp),
                    )
                    owned -> Text(
                        "Apply",
                        color = theme.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    else -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .size(11.dp)
                                .background(theme.gold, CircleShape),
                        )
                        Spacer(Modifier.width(4.dp))
                        // An unaffordable price is tinted with the blocked color. The card is
                        // still clickable, but ThemesScreen ignores the tap.
                        Text(
                            spec.price.toString(),
                            color = if (affordable) theme.ink else theme.blocked,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a rounded polyline through points with an arrowhead at the last point, pointing along the
 * final segment. It reads points[size - 2], so it needs at least two points, and the last two must
 * differ or len becomes zero.
 */
private fun DrawScope.drawSnake(stroke: Float, points: List<Offset>, color: Color) {
    val path = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
    }
    // Round caps and joins make the body a smooth tube. The cap extends half a stroke past the
    // tip, which the head's base, two strokes wide, covers.
    drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
    val tip = points.last()
    val from = points[points.size - 2]
    val d = Offset(tip.x - from.x, tip.y - from.y)
    val len = hypot(d.x, d.y)
    // u is the unit direction of the last segment, and perp is u rotated 90 degrees, used to
    // spread the head's base to both sides.
    val u = Offset(d.x / len, d.y / len)
    val perp = Offset(-u.y, u.x)
    val headLen = stroke * 1.4f
    val headHalf = stroke * 1.0f
    val head = Path().apply {
        // The apex sits headLen beyond the tip, and the two base corners sit headHalf to each side
        // of it. For a segment from (0,0) to (10,0) with stroke 10, u=(1,0) and perp=(0,1), giving
        // an apex at (24,0) and base corners at (10,10) and (10,-10).
        moveTo(tip.x + u.x * headLen, tip.y + u.y * headLen)
        lineTo(tip.x + perp.x * headHalf, tip.y + perp.y * headHalf)
        lineTo(tip.x - perp.x * headHalf, tip.y - perp.y * headHalf)
        close()
    }
    // The head is filled rather than stroked, so its edges stay sharp on top of the rounded body.
    drawPath(head, color, style = Fill)
}
