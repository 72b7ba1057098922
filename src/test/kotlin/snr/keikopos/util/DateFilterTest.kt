/*
 * Checks that date filter labels resolve against a fixed today of 2025-03-12 into ranges running
 * from 00:00:00 of the first day to 23:59:59 of the last.
 */
package snr.keikopos.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.datetime.LocalDate

class DateFilterTest {
    // A Wednesday, so the week and month starts differ from it.
    private val today = LocalDate(2025, 3, 12)

    /**
     * Maps a label to its filter and resolves it. from and to are the custom dates, blank by
     * default.
     */
    private fun range(label: String, from: String = "", to: String = "") =
        resolveDateRange(mapLabelToDateFilter(label), today, from, to)

    @Test
    fun presetLabelsResolveToInclusiveRanges() {
        assertEquals(DateRange("2025-03-12 00:00:00", "2025-03-12 23:59:59"), range("Hari Ini"))
        assertEquals(DateRange("2025-03-11 00:00:00", "2025-03-11 23:59:59"), range("Kemarin"))
        assertEquals(DateRange("2025-03-10 00:00:00", "2025-03-12 23:59:59"), range("Minggu Ini"))
        assertEquals(DateRange("2025-03-01 00:00:00", "2025-03-12 23:59:59"), range("Bulan Ini"))
        assertEquals(DateRange("2025-02-01 00:00:00", "2025-02-28 23:59:59"), range("Bulan Lalu"))
        assertEquals(DateRange("2025-01-01 00:00:00", "2025-03-12 23:59:59"), range("Tahun Ini"))
        // The last 7 days include today, so they run from 6 to 12 March. Likewise, 30 days back
        // from 12 March starts on 11 February: 18 days in February plus 12 in March.
        assertEquals(DateRange("2025-03-06 00:00:00", "2025-03-12 23:59:59"), range("7 Hari Terakhir"))
        assertEquals(DateRange("2025-02-11 00:00:00", "2025-03-12 23:59:59"), range("30 Hari Terakhir"))
        // Semua gives empty bounds, and an unknown label falls back to today.
        assertEquals(DateRange("", ""), range("Semua"))
        assertEquals(range("Hari Ini"), range("label lain"))
    }

    @Test
    fun customUsesGivenDatesAndFallsBackToToday() {
        // Only the date part of a custom bound is used, so 10:00:00 becomes the end of that day.
        // Blank custom dates fall back to today.
        assertEquals(DateRange("2025-01-05 00:00:00", "2025-01-20 23:59:59"), range("Custom", "2025-01-05", "2025-01-20 10:00:00"))
        assertEquals(DateRange("2025-03-12 00:00:00", "2025-03-12 23:59:59"), range("Custom"))
    }
}
