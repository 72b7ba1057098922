/*
 * Binds a ReturJualHeadModel to onExpand as a no-argument action; item.noTrx is read at each call,
 * not at construction.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.models.ReturJualHeadModel

/**
 * Passes only the transaction number, so the handler identifies the row by noTrx, not by the
 * model.
 */
private class ExpandItemActionWide(
    private val onExpand: (noRetur: String) -> Unit,
    private val item: ReturJualHeadModel
) : () -> Unit {
    override fun invoke() {
        onExpand(item.noTrx)
    }
}
