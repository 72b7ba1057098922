/*
 * Binds one transfer head to the delete callback as a no-argument action that passes that head on.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.models.TransferStockHeadModel

private class DeleteAction(
    private val onDelete: (TransferStockHeadModel) -> Unit,
    private val item: TransferStockHeadModel
) : () -> Unit {
    override fun invoke() {
        onDelete(item)
    }
}
