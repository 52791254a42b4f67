package com.ralmelin.arrowgo.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.arrowgo.data.PlayerState
import com.ralmelin.arrowgo.ui.components.CoinChip
import com.ralmelin.arrowgo.ui.components.PillButton
import com.ralmelin.arrowgo.ui.components.ThemedBackground
import com.ralmelin.arrowgo.ui.theme.LocalGameTheme
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * The hub: coins, the Journey level with its play button, and a card for every other place, over
 * a background of drifting arrows that stands still under reduced motion.
 */
@Composable
fun LobbyScreen(
    player: PlayerState,
    onJourney: () -> Unit,
    onExpert: () -> Unit,
    onRush: () -> Unit,
    onZen: () -> Unit,
    onChapters: () -> Unit,
    onDaily: () -> Unit,
    onThemes: () -> Unit,
    onStats: () -> Unit,
    onSettings: () -> Unit,
) {
    val theme = LocalGameTheme.current
    // A fixed seed lays the arrows out the same way on every visit.
    val drifters = remember { val rng = Random(11); List(14) { Drifter(rng) } }
    // Seconds since the lobby appeared; reduced motion never starts the clock, so nothing moves.
    val t = if (player.reducedMotion) 0f else {
        rememberInfiniteTransition("drift")
            .animateFloat(0f, 1000f, infiniteRepeatable(tween(1_000_000, easing = LinearEasing)), label = "driftT").value
    }

    ThemedBackground(theme) {
        Canvas(Modifier.fillMaxSize()) { drifters.forEach { drawDrifter(it, t, theme.silhouetteWash) } }
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)
                .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("ArrowGo", color = theme.ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
                    Text("free every arrow", color = theme.inkSoft, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                CoinChip(player.coins, theme)
            }
            Spacer(Modifier.height(12.dp))
            Surface(shape = RoundedCornerShape(22.dp), color = theme.paper, shadowElevation = 3.dp) {
                Column(Modifier.fillMaxWidth().padding(18.dp)) {
                    Text("Journey", color = theme.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("Level ${player.journeyLevel}", color = theme.ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(12.dp))
                    PillButton("Play  ➜", theme.accent, theme.onAccent, Modifier.fillMaxWidth(), onClick = onJourney)
                }
            }
            Spacer(Modifier.height(14.dp))
            val places = listOf(
                Triple("Expert", "level ${player.expertLevel}", onExpert),
                Triple("Rush", "best ${player.rushBestScore}", onRush),
                Triple("Zen", "endless boards", onZen),
                Triple("Levels", "every chapter", onChapters),
                Triple("Daily", "one hard board a day", onDaily),
                Triple("Themes", "make it yours", onThemes),
                Triple("Stats", "achievements", onStats),
                Triple("Settings", "sound, haptics, motion", onSettings),
            )
            for (row in places.chunked(2)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { (label, sub, onClick) -> PlaceCard(label, sub, Modifier.weight(1f), onClick) }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

@Composable
private fun PlaceCard(label: String, subtitle: String, modifier: Modifier, onClick: () -> Unit) {
    val theme = LocalGameTheme.current
    Surface(modifier = modifier.clickable(onClick = onClick), shape = RoundedCornerShape(18.dp),
        color = theme.paper, shadowElevation = 2.dp) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 16.dp)) {
            Text(label, color = theme.ink, fontSize = 17.sp, fontWeight = FontWeight.Black)
            Text(subtitle, color = theme.inkSoft, fontSize = 11.sp)
        }
    }
}

/**
 * One arrow, [Drifter.speed] screen fractions a second along its heading, wrapping at the edges,
 * while the heading turns slowly in [Drifter.turn]'s direction. At t = 0 it sits at (x, y).
 */
private fun DrawScope.drawDrifter(d: Drifter, t: Float, color: Color) {
    val heading = d.angle + d.turn * t * 0.15f
    val cx = (d.x + cos(d.angle) * d.speed * t).mod(1f) * size.width
    val cy = (d.y + sin(d.angle) * d.speed * t).mod(1f) * size.height
    val len = d.size * size.minDimension
    val u = Offset(cos(heading), sin(heading))
    val perp = Offset(-u.y, u.x)
    val tip = Offset(cx + u.x * len / 2, cy + u.y * len / 2)
    drawLine(color, Offset(cx - u.x * len / 2, cy - u.y * len / 2), tip, strokeWidth = len * 0.22f, cap = StrokeCap.Round)
    val head = Path().apply {
        moveTo(tip.x + u.x * len * 0.25f, tip.y + u.y * len * 0.25f)
        lineTo(tip.x + perp.x * len * 0.22f, tip.y + perp.y * len * 0.22f)
        lineTo(tip.x - perp.x * len * 0.22f, tip.y - perp.y * len * 0.22f)
        close()
    }
    drawPath(head, color)
}
