// A small replacement for kizitonwose CalendarView 0.3.x (com.kizitonwose.calendarview.CalendarView),
// with only the members the app calls: a RecyclerView that shows one month per page (horizontal,
// paged). Each month is a grid of 6 weeks x 7 days; every cell is inflated from dayViewResource
// (set in code, or in the layout as app:cv_dayViewResource, an attr the app declares) and bound
// through dayBinder. monthScrollListener hears of the month shown once scrolling settles.
package com.kizitonwose.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import org.threeten.bp.DayOfWeek
import org.threeten.bp.YearMonth

open class CalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /** The layout of one day cell. */
    var dayViewResource: Int = attrs?.let { readResourceAttribute(it, "cv_dayViewResource") } ?: 0
        set(value) {
            if (field != value) {
                field = value
                invalidateViewHolders()
            }
        }

    var dayBinder: DayBinder<*>? = null
        set(value) {
            field = value
            invalidateViewHolders()
        }

    var monthScrollListener: ((CalendarMonth) -> Unit)? = null

    /**
     * The view is always horizontal with page snapping, while the library defaults to vertical,
     * continuous scrolling and lets cv_orientation and cv_scrollMode change both.
     */
    private val monthLayoutManager = LinearLayoutManager(context, HORIZONTAL, false)
    private var months: List<CalendarMonth> = emptyList()
    private var notifiedMonth: CalendarMonth? = null

    /** The page last scrolled to; stands for the shown page until the next layout pass. */
    private var targetPosition = NO_POSITION
    private var scrollPending = false

    init {
        layoutManager = monthLayoutManager
        itemAnimator = null
        PagerSnapHelper().attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) notifyMonthScrollListenerIfNeeded()
            }
        })
    }

    /** Lays out the months from startMonth to endMonth, weeks starting on firstDayOfWeek. */
    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        months = generateSequence(startMonth) { it.plusMonths(1) }
            .takeWhile { it <= endMonth }
            .map { buildMonth(it, firstDayOfWeek) }
            .toList()
        notifiedMonth = null
        targetPosition = if (months.isEmpty()) NO_POSITION else 0
        scrollPending = true
        adapter = MonthAdapter()
        post { notifyMonthScrollListenerIfNeeded() }
    }

    fun scrollToMonth(month: YearMonth) {
        val position = positionOf(month)
        if (position == NO_POSITION) return
        targetPosition = position
        scrollPending = true
        monthLayoutManager.scrollToPositionWithOffset(position, 0)
        post { notifyMonthScrollListenerIfNeeded() }
    }

    fun smoothScrollToMonth(month: YearMonth) {
        val position = positionOf(month)
        if (position == NO_POSITION) return
        if (!ViewCompat.isLaidOut(this) || width == 0) {
            scrollToMonth(month)
            return
        }
        targetPosition = position
        smoothScrollToPosition(position)
    }

    fun findFirstVisibleMonth(): CalendarMonth? {
        val position = findFirstVisibleMonthPosition()
        return if (position == NO_POSITION) null else months[position]
    }

    /** Binds every day cell again. */
    fun notifyCalendarChanged() {
        adapter?.notifyItemRangeChanged(0, months.size)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (childCount > 0) scrollPending = false
    }

    private fun positionOf(month: YearMonth): Int = months.indexOfFirst { it.yearMonth == month }

    private fun findFirstVisibleMonthPosition(): Int {
        if (months.isEmpty()) return NO_POSITION
        var position = NO_POSITION
        if (!scrollPending) {
            position = monthLayoutManager.findFirstCompletelyVisibleItemPosition()
            if (position == NO_POSITION) position = monthLayoutManager.findFirstVisibleItemPosition()
        }
        if (position == NO_POSITION) position = targetPosition
        return if (position == NO_POSITION) NO_POSITION else position.coerceIn(0, months.size - 1)
    }

    private fun notifyMonthScrollListenerIfNeeded() {
        val month = findFirstVisibleMonth() ?: return
        if (month != notifiedMonth) {
            notifiedMonth = month
            monthScrollListener?.invoke(month)
        }
    }

    /** New cell views and containers (after a new day layout or binder), on the same page. */
    private fun invalidateViewHolders() {
        if (adapter == null) return
        val position = findFirstVisibleMonthPosition()
        adapter = MonthAdapter()
        if (position != NO_POSITION) {
            targetPosition = position
            scrollPending = true
            monthLayoutManager.scrollToPositionWithOffset(position, 0)
        }
    }

    private fun buildMonth(yearMonth: YearMonth, firstDayOfWeek: DayOfWeek): CalendarMonth {
        val firstDay = yearMonth.atDay(1)
        // Every month gets all six weeks, as with the library's END_OF_GRID out-date style rather
        // than its END_OF_ROW default. For example, a 28-day month whose first day is
        // firstDayOfWeek gets leadingDays (d - d + 7) % 7 = 0 and fills exactly 4 rows, the whole
        // grid under that default, yet here 14 NEXT_MONTH cells follow.
        val leadingDays = (firstDay.dayOfWeek.value - firstDayOfWeek.value + 7) % 7
        val gridStart = firstDay.minusDays(leadingDays.toLong())
        val days = (0 until WEEKS * DAYS_PER_WEEK).map { i ->
            val date = gridStart.plusDays(i.toLong())
            val dateMonth = YearMonth.from(date)
            val owner = when {
                dateMonth < yearMonth -> DayOwner.PREVIOUS_MONTH
                dateMonth > yearMonth -> DayOwner.NEXT_MONTH
                else -> DayOwner.THIS_MONTH
            }
            CalendarDay(date, owner)
        }
        return CalendarMonth(yearMonth, days.chunked(DAYS_PER_WEEK))
    }

    private inner class MonthAdapter : Adapter<MonthHolder>() {
        override fun getItemCount(): Int = months.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthHolder {
            check(dayViewResource != 0) { "No value set for `cv_dayViewResource` attribute." }
            val inflater = LayoutInflater.from(parent.context)
            val page = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val cells = ArrayList<DayCell>(WEEKS * DAYS_PER_WEEK)
            repeat(WEEKS) {
                val row = WeekRow(parent.context)
                repeat(DAYS_PER_WEEK) {
                    val view = inflater.inflate(dayViewResource, row, false)
                    (view.layoutParams as LinearLayout.LayoutParams).apply {
                        width = 0
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                        weight = 1f
                    }
                    row.addView(view)
                    cells.add(DayCell(view))
                }
                page.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            return MonthHolder(page, cells)
        }

        override fun onBindViewHolder(holder: MonthHolder, position: Int) {
            val days = months[position].weekDays.flatten()
            holder.cells.forEachIndexed { i, cell -> cell.bind(days[i]) }
        }
    }

    private class MonthHolder(view: View, val cells: List<DayCell>) : ViewHolder(view)

    /** One day cell; its container is made by the binder that binds it. */
    private inner class DayCell(val view: View) {
        private var container: ViewContainer? = null
        private var containerBinder: DayBinder<*>? = null

        fun bind(day: CalendarDay) {
            @Suppress("UNCHECKED_CAST")
            val binder = dayBinder as DayBinder<ViewContainer>? ?: return
            val current = container.takeIf { containerBinder === binder } ?: binder.create(view).also {
                container = it
                containerBinder = binder
            }
            binder.bind(current, day)
        }
    }

    /** A week row: as tall as one seventh of its width, so the day cells are square. */
    private class WeekRow(context: Context) : LinearLayout(context) {
        init {
            orientation = HORIZONTAL
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width / DAYS_PER_WEEK, MeasureSpec.EXACTLY))
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    private companion object {
        const val WEEKS = 6
        const val DAYS_PER_WEEK = 7

        /**
         * Only cv_dayViewResource is read here, as a raw value on the tag whatever its prefix, so
         * styles and defStyleAttr never apply. The library reads its styleable, including
         * cv_orientation, cv_scrollMode, cv_inDateStyle, cv_outDateStyle, cv_maxRowCount and the
         * month header and footer resources, none of which this view honours.
         */
        fun readResourceAttribute(attrs: AttributeSet, name: String): Int {
            for (i in 0 until attrs.attributeCount) {
                if (attrs.getAttributeName(i)?.substringAfter(':') == name) return attrs.getAttributeResourceValue(i, 0)
            }
            return 0
        }
    }
}
