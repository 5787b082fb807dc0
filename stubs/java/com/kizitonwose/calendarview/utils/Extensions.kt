// A small replacement for kizitonwose CalendarView 0.3.x utils: the month after / before.
package com.kizitonwose.calendarview.utils

import org.threeten.bp.YearMonth

val YearMonth.next: YearMonth
    get() = this.plusMonths(1)

val YearMonth.previous: YearMonth
    get() = this.minusMonths(1)
