package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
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
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec
import kotlinx.coroutines.delay

// Coin badge that pops in with a spring after delayMs and plays the coin sound.
@Composable
private fun CoinReward(coins: Int, theme: GameThemeSpec, audio: GameAudio, delayMs: Long) {
    var shown by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once per entry into composition. Recomposing with new coins or
    // delayMs neither restarts the delay nor replays the sound.
    LaunchedEffect(Unit) { delay(delayMs); shown = true; audio.coin() }
    // Damping 0.5 lets the scale overshoot past 1 before settling, which gives the pop its bounce.
    // Scale starts at 0, so the badge is invisible but still takes its full layout space from the
    // first frame.
    val scale by animateFloatAsState(targetValue = if (shown) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f), label = "coin")
    // An int of 50 is a percent of the shorter side, so the ends are fully round.
    Surface(shape = RoundedCornerShape(50), color = theme.gold.copy(alpha = 0.18f),
        modifier = Modifier.scale(scale)) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(16.dp).background(theme.gold, CircleShape))
            Spacer(Modifier.width(7.dp))
            Text(text = "+$coins", color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
    }
}
