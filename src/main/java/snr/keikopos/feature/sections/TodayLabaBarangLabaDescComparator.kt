/*
 * Ranks LabaBarangItem values by laba; equal laba gives zero, which leaves their order to the
 * sort.
 */
package snr.keikopos.feature.sections

/**
 * Arguments are swapped, so the highest laba sorts first.
 */
private class TodayLabaBarangLabaDescComparator : Comparator<LabaBarangItem> {
    override fun compare(a: LabaBarangItem, b: LabaBarangItem): Int = compareValues(b.laba, a.laba)
}
