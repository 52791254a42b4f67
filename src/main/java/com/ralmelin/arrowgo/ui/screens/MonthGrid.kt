/*
 * Builds a UTC calendar page for the month that holds the given epoch day. It produces a title of
 * month name and year, plus Sunday-first weeks of seven cells each, with null cells as padding.
 */
package com.ralmelin.arrowgo.ui.screens

import java.util.Calendar
import java.util.TimeZone

/** Calendar layout of the month containing [todayEpochDay], split into Sunday-first weeks. */
internal class MonthGrid(todayEpochDay: Long) {
    val title: String
    val weeks: List<List<MonthDay?>>

    init {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.timeInMillis = todayEpochDay * DAY_MS
        val monthNames = listOf(
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December",
        )
        title = "${monthNames[cal.get(Calendar.MONTH)]} ${cal.get(Calendar.YEAR)}"
        cal.set(Calendar.DAY_OF_MONTH, 1)
        val firstEpochDay = cal.timeInMillis / DAY_MS
        // Empty cells before the 1st so it lands under its weekday column.
        val leadingBlanks = cal.get(Calendar.DAY_OF_WEEK) - 1
        // getActualMaximum uses the month's real length, so a leap February gives 29.
        val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val cells = ArrayList<MonthDay?>()
        for (i in 0 until leadingBlanks) cells.add(null)
        for (d in 0 until daysInMonth) cells.add(MonthDay(d + 1, firstEpochDay + d))
        // For example, a 31-day month starting on Wednesday gets 3 blanks plus 31 days, which is
        // 34 cells; one trailing null pads it to 35, or five weeks.
        while (cells.size % 7 != 0) cells.add(null)
        weeks = cells.chunked(7)
    }
}
