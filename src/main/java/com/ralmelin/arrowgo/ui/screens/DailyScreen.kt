/*
 * Builds the daily-challenge screen from a PlayerState: a two-column card with current and best
 * streak, a month calendar of day cells, and a play button. The set of cleared epoch days drives
 * three things: the streak numbers from Streaks, the check marks in the calendar, and whether the
 * button reads "Play today's challenge" or "Play again". The value of today is read once per
 * composition and passed down, so the calendar's today marker, the future dimming and the epoch
 * day handed to onPlayToday all agree. DayCell draws one calendar circle from four flags worked
 * out by DailyScreen.
 */
package com.ralmelin.arrowgo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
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
import com.ralmelin.arrowgo.ui.components.PillButton
import com.ralmelin.arrowgo.ui.components.ScreenHeader
import com.ralmelin.arrowgo.ui.components.ThemedBackground
import com.ralmelin.arrowgo.ui.theme.LocalGameTheme

// Milliseconds in one day.
internal const val DAY_MS = 86_400_000L

/**
 * Streak-focused hub for the once-a-day hard board. Shows the current/best streak with a
 * month calendar marking which days were cleared, and one "play today" action.
 */
@Composable
fun DailyScreen(
    player: PlayerState,
    onBack: () -> Unit,
    onPlayToday: (Long) -> Unit,
) {
    val theme = LocalGameTheme.current
    // remember with no keys runs this once when the screen enters composition and reuses the value
    // on every recomposition.
    val today = remember { Streaks.todayEpochDay() }
    val clearedToday = today in player.clearedDailyDays
    // Unlike today, both streak values are recomputed from the set on each recomposition, so a
    // newly cleared day shows up without leaving the screen.
    val current = Streaks.current(player.clearedDailyDays, today)
    val best = Streaks.best(player.clearedDailyDays)
    // Built once from the remembered today; title heads the card and weeks gives the rows of
    // nullable day entries rendered below.
    val month = remember { MonthGrid(today) }

    ThemedBackground(theme) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
            ScreenHeader(title = "Daily Challenge", subtitle = "one hard board a day", onBack = onBack)
            Column(Modifier.padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = theme.paper,
                    shadowElevation = 3.dp,
                ) {
                    // The two weight(1f) columns split what is left after the divider equally, so
                    // both streak figures stay centred in their halves.
                    Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("🔥 $current", color = theme.ink, fontWeight = FontWeight.Black, fontSize = 26.sp)
                            Text("current streak", color = theme.inkSoft, fontSize = 12.sp)
                        }
                        // Modifier order matters: the horizontal padding comes before width(1dp)
                        // and background, so the box takes 4 + 1 + 4 = 9dp but only the middle 1dp
                        // is painted, 40dp tall.
                        Box(Modifier.height(40.dp).padding(horizontal = 4.dp).width(1.dp).background(theme.ink.copy(alpha = 0.08f)))
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("🏆 $best", color = theme.ink, fontWeight = FontWeight.Black, fontSize = 26.sp)
                            Text("best streak", color = theme.inkSoft, fontSize = 12.sp)
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = theme.paper,
                    shadowElevation = 3.dp,
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Text(month.title, color = theme.ink, fontWeight = FontWeight.Black, fontSize = 16.sp,
                            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth()) {
                            // Labels use the same weight(1f) as the day cells, so each label sits
                            // over the cell at the same index in every week list.
                            listOf("S", "M", "T", "W", "T", "F", "S").forEach { d ->
                                Text(d, color = theme.inkSoft, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        month.weeks.forEach { week ->
                            Row(Modifier.fillMaxWidth()) {
                                // Each cell's width is the row width divided by the number of
                                // entries in the week, and aspectRatio(1f) makes its height equal,
                                // giving square cells.
                                week.forEach { day ->
                                    Box(
                                        modifier = Modifier.weight(1f).aspectRatio(1f).padding(3.dp),
                                    ) {
                                        // A null entry still takes its weighted slot as an empty
                                        // box, which keeps the real days under their weekday
                                        // columns.
                                        if (day != null) {
                                            // Flags come from epoch-day comparisons: cleared by
                                            // set membership, today by equality, future by a
                                            // larger value; with today at 19000, day 19001 is
                                            // future and 18999 is neither.
                                            DayCell(day.dayOfMonth, day.epochDay in player.clearedDailyDays,
                                                day.epochDay == today, day.epochDay > today)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                // The click hands over the remembered today, so the same epoch day is passed
                // whether or not it was already cleared.
                PillButton(
                    if (clearedToday) "Play again" else "Play today's challenge",
                    background = theme.accent,
                    foreground = theme.onAccent,
                    onClick = { onPlayToday(today) },
                    modifier = Modifier.fillMaxWidth(),
                )
                if (clearedToday) {
                    Spacer(Modifier.height(8.dp))
                    Text("✓ Cleared today — come back tomorrow to keep the streak!",
                        color = theme.inkSoft, fontSize = 13.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun DayCell(dayOfMonth: Int, cleared: Boolean, isToday: Boolean, isFuture: Boolean) {
    val theme = LocalGameTheme.current
    // Order picks the colour: cleared is checked first, so a cleared today gets gold rather than
    // the accent tint.
    val bg = when {
        cleared -> theme.gold.copy(alpha = 0.9f)
        isToday -> theme.accent.copy(alpha = 0.15f)
        else -> theme.ink.copy(alpha = 0.05f)
    }
    // The border depends only on isToday, so today keeps its accent ring even when it is cleared
    // and filled gold.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg, CircleShape)
            .then(if (isToday) Modifier.border(2.dp, theme.accent, CircleShape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // A cleared day shows the check icon instead of its number, so the isFuture and isToday
        // text styling only affect uncleared days.
        if (cleared) {
            Icon(Icons.Filled.Check, contentDescription = "Cleared", tint = theme.paper,
                modifier = Modifier.padding(6.dp))
        } else {
            Text(
                dayOfMonth.toString(),
                color = if (isFuture) theme.inkSoft.copy(alpha = 0.4f) else theme.ink,
                fontSize = 12.sp,
                fontWeight = if (isToday) FontWeight.Black else FontWeight.Medium,
            )
        }
    }
}
