package com.ralmelin.arrowgo.ui.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.arrowgo.audio.GameAudio
import com.ralmelin.arrowgo.audio.Haptics
import com.ralmelin.arrowgo.engine.GameMode
import com.ralmelin.arrowgo.ui.components.PillButton
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec

@Composable
private fun WinOverlayContent(
    mode: GameMode,
    theme: GameThemeSpec,
    coins: Int,
    audio: GameAudio,
    arrows: Int,
    blocked: Int,
    stars: Int,
    haptics: Haptics,
    onReplay: () -> Unit,
    onNext: (() -> Unit)?,
    onExit: () -> Unit,
) {
    // Only JOURNEY and EXPERT show the star row; every other mode skips it and starts the coin
    // reward after 250 ms instead of 1100 ms.
    val isLevel = mode == GameMode.JOURNEY || mode == GameMode.EXPERT
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(horizontal = 28.dp, vertical = 26.dp),
    ) {
        // Only DAILY gets its own title; every other mode reads "Level Cleared!".
        Text(
            if (mode == GameMode.DAILY) "Challenge Complete!" else "Level Cleared!",
            color = theme.ink, fontSize = 24.sp, fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.height(14.dp))

        // Stars fill from the left while i < stars, so 0 leaves all three slots empty and any
        // value above 3 still fills only three.
        if (isLevel) {
            // Star rating, one slot per possible star.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                (0 until 3).forEach { i ->
                    StarSlot(i, earned = i < stars, theme, audio, haptics)
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        // Coins reward; starts later when the star row is shown.
        CoinReward(coins, theme, audio, delayMs = if (isLevel) 1100L else 250L)

        Spacer(Modifier.height(6.dp))
        Text("$arrows arrows  •  $blocked blocked taps", color = theme.inkSoft, fontSize = 13.sp)
        Spacer(Modifier.height(20.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            PillButton("Replay", theme.ink.copy(alpha = 0.08f), theme.ink, Modifier.width(104.dp)) { onReplay() }
            // A null onNext means there is no following step, so the accent slot turns into "Done"
            // and calls onExit; the row always ends in exactly one accent button.
            if (onNext != null) {
                PillButton("Next  ➜", theme.accent, theme.onAccent, Modifier.width(124.dp)) { onNext() }
            } else {
                PillButton("Done", theme.accent, theme.onAccent, Modifier.width(124.dp)) { onExit() }
            }
        }
    }
}
