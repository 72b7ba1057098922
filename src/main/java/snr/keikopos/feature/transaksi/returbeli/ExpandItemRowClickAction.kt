/*
 * Row-click action binding a ReturBeliHeadModel to onExpand; noTrx is read when the click runs,
 * not when the action is built.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

/**
 * Passes only the item's noTrx to onExpand, so the expand callback is keyed by transaction number.
 */
private class ExpandItemRowClickAction(
    private val onExpand: (String) -> Unit,
    private val item: ReturBeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onExpand(item.noTrx)
    }
}
