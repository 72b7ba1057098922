/*
 * Compares suppliers by saldo only; e.g. saldo 0 sorts before 2500, and equal saldos compare as 0.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.SupplierModel

/**
 * Ascending by saldo, with the same ordering as the plain saldo comparator.
 */
private class HutangSupplierSaldoTieComparator : Comparator<SupplierModel> {
    override fun compare(a: SupplierModel, b: SupplierModel): Int {
        return compareValues(a.saldo, b.saldo)
    }
}
