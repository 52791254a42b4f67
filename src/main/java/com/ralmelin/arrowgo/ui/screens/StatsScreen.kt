/*
 * Builds the stats screen for one PlayerState. StatsScreen derives the current and best daily
 * streaks from the player's cleared daily days, builds the badge list with achievements, and
 * counts how many are unlocked. It then shows headline numbers in a two-column grid of StatCard
 * and the badges in a three-column grid of BadgeCard. The header count and the badge grid read the
 * same list, so the two always agree. Each composable reads its colors from LocalGameTheme itself.
 */
package com.ralmelin.arrowgo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.arrowgo.data.PlayerState
import com.ralmelin.arrowgo.data.Streaks
import com.ralmelin.arrowgo.ui.components.ScreenHeader
import com.ralmelin.arrowgo.ui.components.ThemedBackground
import com.ralmelin.arrowgo.ui.theme.LocalGameTheme

// Full badge list with each one's unlocked state computed from the player's progress.
private fun achievements(p: PlayerState, currentStreak: Int, bestStreak: Int): List<Achievement> = listOf(
    Achievement("\uD83C\uDFF9", "First Flight", "Free 10 arrows", p.arrowsEscaped >= 10L),
    Achievement("\uD83C\uDFAF", "Sharpshooter", "Free 100 arrows", p.arrowsEscaped >= 100L),
    Achievement("\uD83C\uDF2A\uFE0F", "Arrow Storm", "Free 1,000 arrows", p.arrowsEscaped >= 1000L),
    Achievement("\uD83D\uDE80", "Ten Thousand", "Free 10,000 arrows", p.arrowsEscaped >= 10000L),
    Achievement("\uD83D\uDDFA\uFE0F", "Traveler", "Clear 10 levels", p.levelsCleared >= 10),
    Achievement("\uD83C\uDFD4\uFE0F", "Explorer", "Clear 50 levels", p.levelsCleared >= 50),
    Achievement("\uD83C\uDF0D", "Voyager", "Clear 200 levels", p.levelsCleared >= 200),
    Achievement("\u2728", "Flawless", "10 perfect clears", p.perfectClears >= 10),
    Achievement("\uD83D\uDC8E", "Perfectionist", "50 perfect clears", p.perfectClears >= 50),
    Achievement("\u26A1", "Combo x5", "Chain 5 escapes", p.bestCombo >= 5),
    Achievement("\uD83D\uDD25", "Combo x10", "Chain 10 escapes", p.bestCombo >= 10),
    Achievement("\u2604\uFE0F", "Combo x20", "Chain 20 escapes", p.bestCombo >= 20),
    Achievement("\uD83E\uDDD7", "Expert", "Clear Expert Lv 5", p.expertLevel - 1 >= 5),
    Achievement("\u26F0\uFE0F", "Ascendant", "Clear Expert Lv 25", p.expertLevel - 1 >= 25),
    Achievement("\u23F1\uFE0F", "Rush Rookie", "Rush score 10", p.rushBestScore >= 10),
    Achievement("\uD83C\uDFCE\uFE0F", "Rush Master", "Rush score 25", p.rushBestScore >= 25),
    Achievement("\uD83D\uDCC5", "Regular", "3-day daily streak", bestStreak >= 3),
    Achievement("\uD83D\uDDD3\uFE0F", "Devoted", "7-day daily streak", bestStreak >= 7),
    Achievement("\uD83D\uDC51", "Legend", "30-day daily streak", bestStreak >= 30),
)

@Composable
fun StatsScreen(player: PlayerState, onBack: () -> Unit) {
    val theme = LocalGameTheme.current
    // remember keeps the first value across recompositions, so the reference day stays fixed while
    // this screen stays in composition, even if the date changes.
    val today = remember { Streaks.todayEpochDay() }
    // The current streak is measured against the remembered day, while the best streak needs only
    // the cleared days.
    val currentStreak = Streaks.current(player.clearedDailyDays, today)
    val bestStreak = Streaks.best(player.clearedDailyDays)
    // The badges are rebuilt on every recomposition, so unlocked states follow the player passed
    // in.
    val badges = achievements(player, currentStreak, bestStreak)
    // For example, 5 unlocked out of the 19 listed badges yields the header subtitle "5/19
    // achievements".
    val earned = badges.count { it.achieved }

    ThemedBackground(theme) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
            // onBack is passed straight through, so navigating away is left to the caller.
            ScreenHeader("Stats", "$earned/${badges.size} achievements", onBack = onBack)

            // Padding comes before verticalScroll, so the side margins stay fixed while content
            // scrolls. The "expert cleared" stat is expertLevel - 1, floored at 0, which is the
            // same offset the Expert badges compare against. For example, expertLevel 6 shows 5
            // and unlocks Expert.
            Column(
                Modifier
                    .padding(horizontal = 16.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // —— headline numbers ——
                val stats = listOf(
                    player.arrowsEscaped.toString() to "arrows freed",
                    player.levelsCleared.toString() to "levels cleared",
                    player.stars.values.sum().toString() to "stars earned",
                    player.perfectClears.toString() to "perfect clears",
                    "×${player.bestCombo}" to "best combo",
                    "${player.accuracyPercent}%" to "tap accuracy",
                    "🔥 $currentStreak" to "daily streak",
                    "🏆 $bestStreak" to "best streak",
                    (player.expertLevel - 1).coerceAtLeast(0).toString() to "expert cleared",
                    player.rushBestScore.toString() to "rush best",
                )
                // Ten stats split into five full rows of two. Unlike the badge grid, no filler is
                // added, so a lone trailing stat would take the whole row width.
                for (row in stats.chunked(2)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top) {
                        // Each card gets weight 1f, so the two cards in a row split its width
                        // equally.
                        row.forEach { (value, label) -> StatCard(value, label, Modifier.weight(1f)) }
                    }
                    // A gap follows every row, including the last, before the achievements
                    // heading.
                    Spacer(Modifier.height(12.dp))
                }

                Spacer(Modifier.height(8.dp))
                // The heading size and weight set it apart from the 21sp card values.
                Text("Achievements", color = theme.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(10.dp))

                // —— badges grid (earned ones pop) ——
                for (row in badges.chunked(3)) {
                    // Each badge row is laid out like the stat rows, with a tighter 10dp gap
                    // between three cards.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top) {
                        row.forEach { b -> BadgeCard(b, Modifier.weight(1f)) }
                        // Filler spacers keep every cell one third wide. The 19 badges form six
                        // full rows and a last row of one, which gets two spacers, so that badge
                        // lines up under the first column.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                    Spacer(Modifier.height(10.dp))
                }
                // This extra space at the end keeps the last badge row clear of the scroll edge.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Draws one headline tile with a large value above a small label, centred. Its width comes from
 * the caller's modifier, which in StatsScreen is a row weight.
 */
@Composable
private fun StatCard(value: String, label: String, modifier: Modifier = Modifier) {
    val theme = LocalGameTheme.current
    Surface(modifier = modifier, shape = RoundedCornerShape(18.dp),
        color = theme.paper, shadowElevation = 2.dp) {
        Column(Modifier.padding(vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = theme.ink, fontSize = 21.sp, fontWeight = FontWeight.Black)
            Text(label, color = theme.inkSoft, fontSize = 11.sp)
        }
    }
}

/**
 * Draws one badge tile. Unlocked badges get a gold tint, a gold circle, a shadow and their emoji.
 * Locked ones get faded paper, no shadow, a padlock and a softer title, and the goal text is shown
 * in both cases.
 */
@Composable
private fun BadgeCard(b: Achievement, modifier: Modifier = Modifier) {
    val theme = LocalGameTheme.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = if (b.achieved) theme.gold.copy(alpha = 0.18f) else theme.paper.copy(alpha = 0.6f),
        shadowElevation = if (b.achieved) 2.dp else 0.dp
    ) {
        Column(
            Modifier.padding(horizontal = 6.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A fixed 36dp circle keeps every icon the same size, whatever the emoji's width.
            Box(
                Modifier
                    .size(36.dp)
                    .background(
                        if (b.achieved) theme.gold.copy(alpha = 0.3f)
                        else theme.ink.copy(alpha = 0.06f), CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Locked badges hide their emoji behind the padlock, so only the title and goal
                // reveal what is needed.
                Text(if (b.achieved) b.emoji else "🔒", fontSize = 17.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                b.title,
                color = if (b.achieved) theme.ink else theme.inkSoft,
                fontSize = 11.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // The goal keeps the soft ink colour whether or not the badge is earned, so only the
            // title and icon signal the unlock.
            Text(
                b.goal,
                color = theme.inkSoft,
                fontSize = 9.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
