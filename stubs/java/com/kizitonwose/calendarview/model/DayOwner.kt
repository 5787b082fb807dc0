// A small replacement for kizitonwose CalendarView 0.3.x DayOwner: which month a day cell
// belongs to.
package com.kizitonwose.calendarview.model

enum class DayOwner {
    PREVIOUS_MONTH, THIS_MONTH, NEXT_MONTH
}
