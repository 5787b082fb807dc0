// A small replacement for kizitonwose CalendarView 0.3.x ViewContainer: holds a day cell's view.
package com.kizitonwose.calendarview.ui

import android.view.View

open class ViewContainer(val view: View)
