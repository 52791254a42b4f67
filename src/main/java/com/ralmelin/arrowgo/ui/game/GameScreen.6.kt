package com.ralmelin.arrowgo.ui.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.arrowgo.audio.GameAudio
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec

/**
 * Result card for a finished run, drawn over the game and closed through onReplay or onExit.
 */
@Composable
private fun RushResultOverlay(
    theme: GameThemeSpec,
    score: Int,
    best: Int,
    coins: Int,
    reducedMotion: Boolean,
    audio: GameAudio,
    onReplay: () -> Unit,
    onExit: () -> Unit,
) {
    // A tie with the stored best counts as a new best, so this is right whether or not best
    // already includes this run. A zero score never does: with score 0 and best 0 the card reads
    // TRY AGAIN.
    val newBest = score >= best && score > 0
    // The Unit key runs this once when the overlay enters composition, so recomposing does not
    // replay the sound. It plays whether or not the run set a new best.
    LaunchedEffect(Unit) { audio.win() }
    // Translucent scrim over the game with the result card centered on it
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x77101528)),
    ) {
        Surface(
            modifier = Modifier.align(Alignment.Center).padding(28.dp),
            shape = RoundedCornerShape(26.dp),
            color = theme.paper,
            shadowElevation = 10.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (newBest) "NEW BEST!" else "TRY AGAIN",
                    color = if (newBest) theme.star else theme.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.6.sp,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    score.toString(),
                    color = theme.ink,
                    fontSize = 78.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.height(4.dp))
                // Shows the larger of the two so the line is right either way. With best 10 and
                // score 14 it reads BEST 14.
                Text(
                    "BEST ${maxOf(best, score)}",
                    color = theme.muted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.8.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Score  ·  $coins coins earned",
                    color = theme.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.4.sp,
                )
                Spacer(Modifier.height(24.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The click sound starts before the callback, so it still fires if the
                    // callback removes this overlay.
                    OutlinedButton(
                        onClick = { audio.click(); onExit() },
                        modifier = Modifier.height(52.dp),
                    ) { Text("MENU", fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp) }
                    Button(
                        onClick = { audio.click(); onReplay() },
                        modifier = Modifier.height(52.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = theme.accent,
                            contentColor = theme.accentInk,
                        ),
                    ) { Text("▶  PLAY AGAIN", fontWeight = FontWeight.Black, letterSpacing = 0.8.sp) }
                }
            }
        }
    }
}
