/*
 * Sorts one list that mixes BeliHeadModel and HutangModel records by their tanggal values, so
 * purchases and debt entries interleave by date. The extracted values are compared with
 * compareValues.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel

/**
 * Sorts mixed purchase and debt records by tanggal, newest first.
 */
private class BeliBayarTanggalDescComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // Any other type gets the same fixed placeholder, so such items compare equal to each
        // other.
        val dateA = when (a) {
            is BeliHeadModel -> a.tanggal
            is HutangModel -> a.tanggal
            else -> ""
        }
        val dateB = when (b) {
            is BeliHeadModel -> b.tanggal
            is HutangModel -> b.tanggal
            else -> ""
        }
        // b before a gives descending order.
        return compareValues(dateB, dateA)
    }
}
