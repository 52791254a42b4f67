package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralmelin.arrowgo.audio.GameAudio
import com.ralmelin.arrowgo.audio.Haptics
import com.ralmelin.arrowgo.engine.GameMode
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec
import kotlin.math.sin
import kotlin.random.Random

@Composable
private fun WinOverlay(theme: GameThemeSpec, mode: GameMode, stars: Int, coins: Int,
                       arrows: Int, blocked: Int, reducedMotion: Boolean, audio: GameAudio,
                       haptics: Haptics, onNext: () -> Unit, onReplay: () -> Unit,
                       onExit: () -> Unit) {
    val cnf = remember {
        val cols = listOf(theme.accent, theme.blocked, theme.gold, theme.ink)
        // Fixed seeds keep the confetti layout identical on every win.
        (0 until 46).map {
            ConfettiP(Random(it * 977L), cols[it % cols.size])
        }
    }
    val p = remember { Animatable(0f) }
    // Runs once per overlay; with reduced motion progress stays at 0 and no confetti is drawn.
    LaunchedEffect(Unit) { if (!reducedMotion) p.animateTo(1f, tween(2100, easing = LinearEasing)) }
    Box(Modifier.fillMaxSize().background(Color(0x77101528)), contentAlignment = Alignment.TopStart) {
        if (!reducedMotion) Canvas(Modifier.fillMaxSize()) {
            // Read the progress here, because the loop parameter below shadows the Animatable `p`.
            val prog = p.value
            cnf.forEach { p ->
                val active = ((prog - p.delay) / (1f - p.delay)).coerceIn(0f, 1f)
                if (active <= 0f) return@forEach
                // At speed 1 a piece falls from 40 px above the top to 40 px below the bottom.
                val y = p.speed * active * (size.height + 80f) - 40f
                val sway = sin(active * 9f + p.phase) * p.sway
                // Alpha fades from 1 to 0.3 over the fall.
                drawCircle(p.color.copy(alpha = 1f - active * 0.7f),
                    radius = p.radius, center = Offset(p.x * size.width + sway, y))
            }
        }
        Surface(
            modifier = Modifier.align(Alignment.Center).padding(28.dp),
            shape = RoundedCornerShape(26.dp),
            color = theme.paper,
            tonalElevation = 0.dp,
            shadowElevation = 10.dp,
        ) {
            WinOverlayContent(mode, theme, coins, audio, arrows, blocked, stars, haptics,
                onReplay, onNext, onExit)
        }
    }
}
