package com.ralmelin.arrowgo.data

import org.junit.Assert.assertEquals
import org.junit.Test

class StreaksTest {
    @Test fun currentCountsBackFromTodayOrYesterdayAndBestIsTheLongestRunAcrossGaps() {
        val days = setOf(3L, 4L, 5L, 9L, 10L)
        assertEquals(2, Streaks.current(days, today = 10))
        assertEquals(2, Streaks.current(days, today = 11))
        assertEquals(0, Streaks.current(days, today = 12))
        assertEquals(3, Streaks.best(days))
        assertEquals(0, Streaks.best(emptySet()))
        assertEquals(1, Streaks.todayEpochDay(86_400_000L + 5))
    }
}
