/*
 * Orders EDCModel items by bank alone, with compareValues doing the comparison.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.EDCModel

class EdcBankComparator : Comparator<EDCModel> {
    override fun compare(
        a: EDCModel,
        b: EDCModel
    ): Int {
        // Items with equal banks return 0, so a stable sort keeps their original order.
        return compareValues(
            a.bank,
            b.bank
        )
    }
}
