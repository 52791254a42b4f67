package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec
import kotlin.math.hypot

// Draws the loading animation: an arrow-headed snake moving along a fixed lane,
// sampling points along the lane and fading out as it leaves the end.
private fun DrawScope.loadingLevelDraw(theme: GameThemeSpec, reduced: Boolean, tDelegate: State<Float>) {
    val u = size.width / 5f
    val pts = listOf(
        Offset(0.6f * u, 4.4f * u), Offset(0.6f * u, 3.4f * u), Offset(0.6f * u, 2.4f * u),
        Offset(1.6f * u, 2.4f * u), Offset(2.6f * u, 2.4f * u), Offset(2.6f * u, 1.4f * u),
        Offset(3.6f * u, 1.4f * u), Offset(4.6f * u, 1.4f * u),
    )
    val maxIdx = pts.size - 1
    val lane = Path().apply { moveTo(pts[0].x, pts[0].y); for (i in 1..maxIdx) lineTo(pts[i].x, pts[i].y); lineTo(pts[maxIdx].x + u * 0.9f, pts[maxIdx].y) }
    drawPath(lane, theme.ink.copy(alpha = 0.10f), style = Stroke(width = u * 0.42f, cap = StrokeCap.Round, join = StrokeJoin.Round))

    // With 8 points, total is 7 + 3.2 + 2.2 = 12.4. At t = 0 the head sits on the first point, and
    // at t = 1 the tail is past the end.
    val bodyLen = 3.2f; val enter = 2.2f; val total = maxIdx + bodyLen + enter
    // Reduced motion freezes one frame: 0.42 × 12.4 − 3.2 puts the tail near index 2.0 and the
    // head near 5.2.
    val t = if (reduced) 0.42f else tDelegate.value
    val prog = t * total - bodyLen; val headPos = prog + bodyLen
    // Alpha falls from 1 once the head passes the last point and only reaches 0.1 at t = 1, never
    // 0.
    val fade = 1f - ((headPos - maxIdx) / (enter + bodyLen)).coerceIn(0f, 1f) * 0.9f
    fun sample(x: Float): Offset {
        if (x <= 0f) return pts.first()
        // Past the last point the path runs straight right at u per unit, matching the lane's
        // stub.
        if (x >= maxIdx) { val f = (x - maxIdx) * u; return pts[maxIdx] + Offset(f, 0f) }
        val i = x.toInt(); val f = x - i; return pts[i] + (pts[i + 1] - pts[i]) * f
    }
    val body = (0..12).map { k -> sample(prog + bodyLen * k / 12f) }
    val snake = Path().apply { moveTo(body[0].x, body[0].y); body.drop(1).forEach { p -> lineTo(p.x, p.y) } }
    drawPath(snake, theme.accent.copy(alpha = fade), style = Stroke(width = u * 0.42f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    val head = body.last(); val before = sample(headPos - 0.25f); val d = head - before
    // Near the start both samples clamp to the same point, so the floor prevents division by zero.
    val len = hypot(d.x.toDouble(), d.y.toDouble()).toFloat().coerceAtLeast(0.01f); val dir = Offset(d.x / len, d.y / len); val perp = Offset(-dir.y, dir.x)
    val tip = head + dir * (u * 0.44f); val hw = u * 0.3f
    val ah = Path().apply { moveTo(tip.x, tip.y); lineTo(head.x + perp.x * hw, head.y + perp.y * hw); lineTo(head.x - perp.x * hw, head.y - perp.y * hw); close() }
    drawPath(ah, theme.accent.copy(alpha = fade))
}

@Composable
private fun ComboBadge(visible: Boolean, combo: Int, theme: GameThemeSpec, modifier: Modifier = Modifier) {
    AnimatedVisibility(visible = visible, modifier = modifier, enter = scaleIn(initialScale = 0.4f) + fadeIn(), exit = fadeOut()) {
        Surface(shape = RoundedCornerShape(50), color = theme.accent, shadowElevation = 4.dp) {
            Text("COMBO ×$combo", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = theme.onAccent, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
    }
}
