/*
 * Compares customers by nama alone; customers with equal names compare as 0.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.CustomerModel

/**
 * Ascending by nama; compareValues puts null names first.
 */
private class PiutangCustomerNamaComparator : Comparator<CustomerModel> {
    override fun compare(a: CustomerModel, b: CustomerModel): Int {
        return compareValues(a.nama, b.nama)
    }
}
