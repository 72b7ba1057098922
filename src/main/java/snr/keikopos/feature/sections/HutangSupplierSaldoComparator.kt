/*
 * Compares suppliers by saldo alone, e.g. saldo 5000 sorts before saldo 12000.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.SupplierModel

/**
 * Ascending by saldo, smallest balance first; null saldo sorts first.
 */
private class HutangSupplierSaldoComparator : Comparator<SupplierModel> {
    override fun compare(a: SupplierModel, b: SupplierModel): Int {
        return compareValues(a.saldo, b.saldo)
    }
}
