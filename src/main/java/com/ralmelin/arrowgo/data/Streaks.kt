package com.ralmelin.arrowgo.data

/** Calendar-day math for daily runs and streaks (epoch-day granularity). */
object Streaks {
    /**
     * Whole UTC days since the epoch, so the day rolls over at UTC midnight, not local midnight.
     */
    fun todayEpochDay(nowMillis: Long = System.currentTimeMillis()): Long =
        nowMillis / 86_400_000L

    /** Current streak ending today (or yesterday, so it doesn't break until tomorrow). */
    fun current(days: Set<Long>, today: Long): Int {
        var anchor = if (today in days) today else today - 1
        var count = 0
        while (anchor in days) { count++; anchor -= 1 }
        return count
    }

    fun best(days: Set<Long>): Int {
        if (days.isEmpty()) return 0
        val sorted = days.sorted()
        var best = 1; var run = 1
        for (i in 1 until sorted.size) {
            // Any gap resets the run; {3,4,5,9} gives 3.
            run = if (sorted[i] == sorted[i - 1] + 1) run + 1 else 1
            if (run > best) best = run
        }
        return best
    }
}
