/*
 * Orders SalesGroupRow items by profit, largest first, by swapping the compareValues arguments;
 * null profit sorts last.
 */
package snr.keikopos.feature.sections

import java.util.Comparator

import snr.keikopos.feature.laporan.penjualan.SalesGroupRow

private class SalesProfitDescComparator : Comparator<SalesGroupRow> {
    override fun compare(a: SalesGroupRow, b: SalesGroupRow): Int = compareValues(b.profit, a.profit)
}
