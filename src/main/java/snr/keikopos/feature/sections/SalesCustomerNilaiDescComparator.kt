/*
 * Ranks SalesGroupRow values by nilai; e.g. rows with 750 and 250 give compareValues(250, 750) <
 * 0, so 750 leads.
 */
package snr.keikopos.feature.sections

import java.util.Comparator

import snr.keikopos.feature.laporan.penjualan.SalesGroupRow

/**
 * Arguments are swapped so the largest nilai comes first; a null nilai would sort last.
 */
private class SalesCustomerNilaiDescComparator : Comparator<SalesGroupRow> {
    override fun compare(a: SalesGroupRow, b: SalesGroupRow): Int = compareValues(b.nilai, a.nilai)
}
