// A small replacement for kizitonwose CalendarView 0.3.x CalendarMonth: one month page, its
// weeks of day cells (6 rows of 7).
package com.kizitonwose.calendarview.model

import org.threeten.bp.YearMonth
import java.io.Serializable

/**
 * Always one page per month, while the library can split a month over pages.
 */
data class CalendarMonth(val yearMonth: YearMonth, val weekDays: List<List<CalendarDay>>) : Comparable<CalendarMonth>, Serializable {
    val year: Int get() = yearMonth.year
    val month: Int get() = yearMonth.monthValue

    override fun compareTo(other: CalendarMonth): Int = yearMonth.compareTo(other.yearMonth)
}
