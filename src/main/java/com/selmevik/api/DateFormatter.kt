/*
 * Turns Dates into display strings with an English ordinal day ("1st", "22nd", "13th"), followed
 * by a month, a month and year, or a month, year and clock time. It also formats a count of
 * seconds as minutes:seconds. The three ordinal methods share one pattern: a Calendar supplies the
 * day number, which picks the suffix, and then shared formatters print the day and the rest. A
 * null date gives an empty string.
 */
package com.selmevik.api

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateFormatter {
    /**
     * Locale.US keeps month names and AM/PM in English whatever the device locale is.
     */
    private val dateFormatDay = SimpleDateFormat("d", Locale.US)
    private val dateFormatMonthName = SimpleDateFormat("MMMM", Locale.US)
    private val dateFormatMonthYear = SimpleDateFormat("MMM yyyy", Locale.US)
    private val dateFormatDateAndTime = SimpleDateFormat("MMM yyyy | hh:mm a", Locale.US)
    /**
     * Only this formatter is handed out, through getDateFormat.
     */
    private val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.US)
    fun formatWithMonth(dt: Date?): String {
        val cal = Calendar.getInstance()
        if (dt != null) {
            cal.time = dt
            val dayOfMonth = cal[Calendar.DAY_OF_MONTH].toString()
            // The suffix comes from the day's trailing digits: 21 ends in "1" but not "11", so it
            // gives "21st". 11 gives "11th", 22 gives "22nd", and 13 gives "13th". The Calendar
            // and the formatters both use the default time zone, so the suffix always matches the
            // printed day.
            return if (dayOfMonth.endsWith("1") && !dayOfMonth.endsWith("11")) dateFormatDay.format(dt) + "st " + dateFormatMonthName.format(
                dt
            ) else if (dayOfMonth.endsWith("2") && !dayOfMonth.endsWith(
                    "12"
                )
            ) dateFormatDay.format(dt) + "nd " + dateFormatMonthName.format(
                dt
            ) else if (dayOfMonth.endsWith("3") && !dayOfMonth.endsWith("13")) dateFormatDay.format(
                dt
            ) + "rd " + dateFormatMonthName.format(dt) else dateFormatDay.format(dt) + "th " + dateFormatMonthName.format(
                dt
            )
        }
        // A null date returns an empty string, not an error.
        return ""
    }

    fun formatWithMonthYear(dt: Date?): String {
        val cal = Calendar.getInstance()
        if (dt != null) {
            cal.time = dt
            val dayOfMonth = cal[Calendar.DAY_OF_MONTH].toString()
            // The suffix logic is the same, followed by a short month and the year, e.g. "3rd Jan"
            // plus the year.
            return if (dayOfMonth.endsWith("1") && !dayOfMonth.endsWith("11")) dateFormatDay.format(dt) + "st " + dateFormatMonthYear.format(
                dt
            ) else if (dayOfMonth.endsWith("2") && !dayOfMonth.endsWith(
                    "12"
                )
            ) dateFormatDay.format(dt) + "nd " + dateFormatMonthYear.format(
                dt
            ) else if (dayOfMonth.endsWith("3") && !dayOfMonth.endsWith("13")) dateFormatDay.format(
                dt
            ) + "rd " + dateFormatMonthYear.format(dt) else dateFormatDay.format(dt) + "th " + dateFormatMonthYear.format(
                dt
            )
        }
        return ""
    }

    fun formatWithTime(dt: Date?): String {
        val cal = Calendar.getInstance()
        if (dt != null) {
            cal.time = dt
            val dayOfMonth = cal[Calendar.DAY_OF_MONTH].toString()
            // The suffix is the same, followed by month, year, "|" and a 12-hour time with AM/PM.
            return if (dayOfMonth.endsWith("1") && !dayOfMonth.endsWith("11")) dateFormatDay.format(dt) + "st " + dateFormatDateAndTime.format(
                dt
            ) else if (dayOfMonth.endsWith("2") && !dayOfMonth.endsWith(
                    "12"
                )
            ) dateFormatDay.format(dt) + "nd " + dateFormatDateAndTime.format(
                dt
            ) else if (dayOfMonth.endsWith("3") && !dayOfMonth.endsWith("13")) dateFormatDay.format(
                dt
            ) + "rd " + dateFormatDateAndTime.format(dt) else dateFormatDay.format(dt) + "th " + dateFormatDateAndTime.format(dt)
        }
        return ""
    }

    fun getDateFormat(): SimpleDateFormat {
        // Returns the shared instance, so a caller that changes its pattern or time zone changes
        // it for every other caller.
        return dateFormat
    }

    fun formatDuration(totalSecs: Long): String {
        // Whole hours count as minutes, so 3725 becomes "62:05".
        val minutes = totalSecs / 60
        // A negative total gives negative parts: -5 gives 0 minutes and -5 seconds, which prints
        // as "00:-05".
        val seconds = totalSecs % 60
        // The "00" pattern pads to at least two digits but does not cap them, so 6000 seconds
        // gives "100:00".
        val formatter = DecimalFormat("00")
        return formatter.format(minutes) + ":" + formatter.format(seconds)
    }
}
