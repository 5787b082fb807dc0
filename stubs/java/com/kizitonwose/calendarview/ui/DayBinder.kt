// A small replacement for kizitonwose CalendarView 0.3.x DayBinder: makes a container for each day
// cell view once, then binds it to the day the cell shows.
package com.kizitonwose.calendarview.ui

import android.view.View
import com.kizitonwose.calendarview.model.CalendarDay

interface DayBinder<T : ViewContainer> {
    fun create(view: View): T

    fun bind(container: T, day: CalendarDay)
}
