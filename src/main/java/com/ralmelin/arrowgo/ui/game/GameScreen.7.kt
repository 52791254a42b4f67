package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.arrowgo.audio.GameAudio
import com.ralmelin.arrowgo.audio.Haptics
import com.ralmelin.arrowgo.ui.components.PillButton
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec
import kotlinx.coroutines.delay

@Composable
private fun RushResultOverlayContent(
    theme: GameThemeSpec,
    score: Int,
    newBest: Boolean,
    best: Int,
    coins: Int,
    audio: GameAudio,
    onExit: () -> Unit,
    onReplay: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 30.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Time's up!", color = theme.ink, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(16.dp))
        Text(
            text = "$score",
            color = theme.accent,
            fontSize = 56.sp,
            fontWeight = FontWeight.Black,
        )
        // Only a count of exactly one is singular. Zero reads "boards cleared".
        Text(
            if (score == 1) "board cleared" else "boards cleared",
            color = theme.inkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(12.dp))
        // On a new best this label replaces the best value instead of showing it.
        Text(
            if (newBest) "🏆 New best!" else "best  $best",
            color = if (newBest) theme.gold else theme.inkSoft,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(16.dp))
        CoinReward(coins, theme, audio, delayMs = 350)
        Spacer(Modifier.height(20.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PillButton("Done", theme.ink.copy(alpha = 0.08f), theme.ink, Modifier.width(104.dp), onClick = onExit)
            PillButton("Again  ➜", theme.accent, theme.onAccent, Modifier.width(124.dp), onClick = onReplay)
        }
    }
}

@Composable
private fun StarSlot(
    index: Int,
    earned: Boolean,
    theme: GameThemeSpec,
    audio: GameAudio,
    haptics: Haptics,
) {
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once when the slot enters composition. A later change to earned
    // does not restart it, and unearned slots never set shown.
    LaunchedEffect(Unit) {
        if (earned) {
            // Earned stars pop in one after another.
            delay(350 + index * 300L)
            // The wait is 350 ms plus 300 ms per index, so index 0 appears at 350 ms and index 2
            // at 950 ms. Sound and haptic fire with each reveal.
            shown = true
            audio.starDing(index)
            haptics.star()
        }
    }
    // A damping ratio of 0.45 is below 1, so the star overshoots full size before settling.
    val scale by animateFloatAsState(
        if (shown) 1f else 0f,
        spring(0.45f, 500f),
        label = "star$index",
    )
    Icon(
        Icons.Filled.Star,
        contentDescription = null,
        tint = if (earned) theme.gold else theme.ink.copy(alpha = 0.15f),
        modifier = Modifier.size(46.dp).scale(if (earned) scale else 1f),
    )
}
