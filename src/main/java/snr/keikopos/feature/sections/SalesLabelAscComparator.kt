/*
 * Orders SalesGroupRow items by label, smallest first, through compareValues, so a null label
 * sorts before others.
 */
package snr.keikopos.feature.sections

import java.util.Comparator

import snr.keikopos.feature.laporan.penjualan.SalesGroupRow

private class SalesLabelAscComparator : Comparator<SalesGroupRow> {
    override fun compare(a: SalesGroupRow, b: SalesGroupRow): Int = compareValues(a.label, b.label)
}
