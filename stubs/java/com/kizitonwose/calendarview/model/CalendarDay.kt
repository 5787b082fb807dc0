// A small replacement for kizitonwose CalendarView 0.3.x CalendarDay: one day cell of a month.
package com.kizitonwose.calendarview.model

import org.threeten.bp.LocalDate
import java.io.Serializable

data class CalendarDay(val date: LocalDate, val owner: DayOwner) : Comparable<CalendarDay>, Serializable {
    val day: Int get() = date.dayOfMonth

    /**
     * Compares by date, while the library's compareTo throws instead.
     */
    override fun compareTo(other: CalendarDay): Int = date.compareTo(other.date)
}
