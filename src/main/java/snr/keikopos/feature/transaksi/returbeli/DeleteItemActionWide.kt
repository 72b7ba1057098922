/*
 * Packs a ReturBeliHeadModel and a nullable delete callback into a no-argument action for a row's
 * click handler.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

/**
 * A null onDelete makes invoke a no-op, so a missing handler is silently ignored.
 */
private class DeleteItemActionWide(
    private val onDelete: ((ReturBeliHeadModel) -> Unit)?,
    private val item: ReturBeliHeadModel
) : () -> Unit {
    override fun invoke() {
        onDelete?.invoke(item)
    }
}
