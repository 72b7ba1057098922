/*
 * Orders CustomerModel values by saldo; e.g. compareValues(500, 200) is positive, so a saldo of
 * 200 sorts before 500.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.CustomerModel

/**
 * Ascending by saldo, smallest balance first; null saldo sorts first.
 */
private class PiutangCustomerSaldoComparator : Comparator<CustomerModel> {
    override fun compare(a: CustomerModel, b: CustomerModel): Int {
        return compareValues(a.saldo, b.saldo)
    }
}
