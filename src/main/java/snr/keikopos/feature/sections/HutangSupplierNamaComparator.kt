/*
 * Compares suppliers by nama alone; suppliers with equal names compare as 0.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.SupplierModel

/**
 * Ascending by nama; compareValues puts null names first.
 */
private class HutangSupplierNamaComparator : Comparator<SupplierModel> {
    override fun compare(a: SupplierModel, b: SupplierModel): Int {
        return compareValues(a.nama, b.nama)
    }
}
