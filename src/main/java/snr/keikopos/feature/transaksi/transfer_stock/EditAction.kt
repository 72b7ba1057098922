/*
 * Binds one transfer head to the edit callback as a no-argument action that passes that head on.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.models.TransferStockHeadModel

private class EditAction(
    private val onEdit: (TransferStockHeadModel) -> Unit,
    private val item: TransferStockHeadModel
) : () -> Unit {
    override fun invoke() {
        onEdit(item)
    }
}
