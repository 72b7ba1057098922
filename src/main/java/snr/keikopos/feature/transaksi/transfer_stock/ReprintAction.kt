/*
 * Binds one transfer head to the reprint callback as a no-argument action that passes that head
 * on.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.models.TransferStockHeadModel

private class ReprintAction(
    private val onReprint: (TransferStockHeadModel) -> Unit,
    private val item: TransferStockHeadModel
) : () -> Unit {
    override fun invoke() {
        onReprint(item)
    }
}
