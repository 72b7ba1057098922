package snr.keikopos.util

import java.time.DayOfWeek
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toLocalDateTime

/** Period presets of the history and report date filters. */
enum class DateFilter {
    /**
     * Labels map through mapLabelToDateFilter; only CUSTOM takes its dates from the caller.
     */
    TODAY, YESTERDAY, THIS_WEEK, THIS_MONTH, LAST_MONTH, THIS_YEAR, LAST_7_DAYS, LAST_30_DAYS, ALL, CUSTOM
}

/** Inclusive range as "yyyy-MM-dd HH:mm:ss" strings; both are empty for [DateFilter.ALL]. */
data class DateRange(val from: String, val to: String)

/** Maps a dropdown label to its filter; an unknown label counts as "Hari Ini". */
fun mapLabelToDateFilter(label: String): DateFilter = when (label.trim()) {
    "Kemarin" -> DateFilter.YESTERDAY
    "Minggu Ini" -> DateFilter.THIS_WEEK
    "Bulan Ini" -> DateFilter.THIS_MONTH
    "Bulan Lalu" -> DateFilter.LAST_MONTH
    "Tahun Ini" -> DateFilter.THIS_YEAR
    "7 Hari Terakhir" -> DateFilter.LAST_7_DAYS
    "30 Hari Terakhir" -> DateFilter.LAST_30_DAYS
    "Semua" -> DateFilter.ALL
    "Custom" -> DateFilter.CUSTOM
    else -> DateFilter.TODAY
}

/**
 * Range of [filter] around [today]. The week starts on Monday; this week, month and year run up to
 * today. CUSTOM uses [customFrom]/[customTo] (their first 10 characters, "yyyy-MM-dd"), a blank one
 * falling back to today.
 */
fun resolveDateRange(
    filter: DateFilter,
    today: LocalDate = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date,
    customFrom: String = "",
    customTo: String = "",
): DateRange {
    val day = today.toJavaLocalDate()
    val (from, to) = when (filter) {
        DateFilter.TODAY -> day to day
        DateFilter.YESTERDAY -> day.minusDays(1) to day.minusDays(1)
        // Goes back to this week's Monday; on a Monday that is today.
        DateFilter.THIS_WEEK -> day.with(DayOfWeek.MONDAY) to day
        DateFilter.THIS_MONTH -> day.withDayOfMonth(1) to day
        // The whole previous month: its first day up to the day before this month's first, so 28
        // to 31 days.
        DateFilter.LAST_MONTH -> day.minusMonths(1).withDayOfMonth(1) to day.withDayOfMonth(1).minusDays(1)
        DateFilter.THIS_YEAR -> day.withDayOfYear(1) to day
        // Seven days including today.
        DateFilter.LAST_7_DAYS -> day.minusDays(6) to day
        DateFilter.LAST_30_DAYS -> day.minusDays(29) to day
        DateFilter.ALL -> return DateRange("", "")
        // Custom text is not checked; only its first 10 characters are kept, so a full timestamp
        // keeps its date.
        DateFilter.CUSTOM -> return DateRange(
            "${customFrom.trim().take(10).ifEmpty { day.toString() }} 00:00:00",
            "${customTo.trim().take(10).ifEmpty { day.toString() }} 23:59:59",
        )
    }
    // LocalDate prints as yyyy-MM-dd, so these strings compare in date order.
    return DateRange("$from 00:00:00", "$to 23:59:59")
}
