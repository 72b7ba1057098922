/*
 * Copies the view model state with printTransfer cleared and isUidReady set, keeping all other
 * fields unchanged.
 */
package snr.keikopos.feature.transaksi.transfer_stock

private class ResetTransferStateTask(
    private val viewModel: TransferStockViewModel
) {
    operator fun invoke() {
        viewModel.state = viewModel.state.copy(
            printTransfer = false,
            isUidReady = true,
        )
    }
}
