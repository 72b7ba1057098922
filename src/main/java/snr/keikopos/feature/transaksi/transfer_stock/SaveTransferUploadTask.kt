/*
 * Uploads unsynced transfers through the view model's repository, catching any exception so the
 * caller carries on.
 */
package snr.keikopos.feature.transaksi.transfer_stock

internal class SaveTransferUploadTask(
    private val viewModel: TransferStockViewModel
) {
    suspend operator fun invoke() {
        try {
            viewModel.transferStockRepo.uploadUnsynced()
        } catch (_: Exception) {
            // Upload errors are ignored here.
        }
    }
}
