/*
 * Compares CustomerModel values by saldo alone; equal saldos give zero, so a stable sort keeps
 * their incoming order.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.CustomerModel

/**
 * Ascending by saldo, with the same ordering as the plain saldo comparator.
 */
private class PiutangCustomerSaldoTieComparator : Comparator<CustomerModel> {
    override fun compare(a: CustomerModel, b: CustomerModel): Int = compareValues(a.saldo, b.saldo)
}
