/*
 * A no-argument click action holding one ReturBeliHeadModel; each call reads item.noTrx afresh and
 * hands it to onExpand.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

/**
 * Forwards only item.noTrx to onExpand; the callback is keyed by transaction number.
 */
private class ExpandItemActionWide(
    private val onExpand: (String) -> Unit,
    private val item: ReturBeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onExpand(item.noTrx)
    }
}
