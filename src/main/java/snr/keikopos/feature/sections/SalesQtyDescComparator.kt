/*
 * Orders SalesGroupRow items by qty, largest first, by swapping compareValues arguments; null qty
 * sorts last.
 */
package snr.keikopos.feature.sections

import java.util.Comparator

import snr.keikopos.feature.laporan.penjualan.SalesGroupRow

private class SalesQtyDescComparator : Comparator<SalesGroupRow> {
    override fun compare(a: SalesGroupRow, b: SalesGroupRow): Int = compareValues(b.qty, a.qty)
}
