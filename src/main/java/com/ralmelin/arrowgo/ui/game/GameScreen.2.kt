package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralmelin.arrowgo.ui.theme.GameThemeSpec

@Composable
private fun LoadingLevel(
    theme: GameThemeSpec,
    label: String,
    reduced: Boolean,
    modifier: Modifier = Modifier,
) {
    val t = rememberInfiniteTransition("load")
    // p runs 0 to 1 linearly every 1.6 s and restarts; the dots read it in thirds (about 533 ms
    // each), and % 3 turns p = 1 into one dot rather than four.
    val p by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1_600, easing = LinearEasing)), label = "loadV")
    Column(modifier, Arrangement.Top, Alignment.CenterHorizontally) {
        // The canvas and the label share one p, so the drawing and the dots stay in phase; reduced
        // is passed on for the drawing to honour.
        Canvas(Modifier.size(132.dp)) { drawLoadingLevel(theme, reduced, p) }
        Spacer(Modifier.height(10.dp))
        // Cycles through one to three dots; reduced motion shows a static ellipsis.
        val dots = if (reduced) "…" else ".".repeat((p * 3).toInt() % 3 + 1)
        Text("$label$dots", color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("always solvable, generated just for you", color = theme.inkSoft, fontSize = 12.sp)
    }
}

@Composable
private fun levelHint(n: Int, theme: GameThemeSpec) {
    // Only level 1 gets the intro hint; every other n, including zero or negative, gets the
    // blocking rule.
    val hint = if (n == 1) {
        "Tap the glowing arrow — its path is clear,\nso it slides right out!"
    } else {
        "Arrows pointing at others are blocked.\nFind the free ones!"
    }
    Text(
        hint,
        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = theme.paper, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
    )
}
