/*
 * Binds one transfer head to the undelete callback as a no-argument action that passes that head
 * on.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.models.TransferStockHeadModel

private class UndeleteAction(
    private val onUndelete: (TransferStockHeadModel) -> Unit,
    private val item: TransferStockHeadModel
) : () -> Unit {
    override fun invoke() {
        onUndelete(item)
    }
}
