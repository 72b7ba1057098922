/*
 * Restores one deleted retur jual transaction through the view model's repository by its noTrx,
 * then reports the outcome as a toast in the view model's state.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturJualHeadModel

// Memulihkan transaksi retur jual yang terhapus, lalu memuat ulang riwayat.
internal class UndeleteHistoryCoroutine(
    private val viewModel: ReturJualViewModel,
    private val item: ReturJualHeadModel,
) {
    suspend fun run() {
        try {
            // A false result and an exception both give Danger toasts; only an exception shows its
            // message.
            val success = viewModel.returJualRepository.undeleteTransaction(item.noTrx)
            if (!success) {
                viewModel.state = viewModel.state.copy(
                    toastMessage = "Gagal memulihkan transaksi",
                    toastLevel = ToastLevel.Danger,
                )
            } else {
                viewModel.state = viewModel.state.copy(
                    toastMessage = "Transaksi berhasil dipulihkan",
                    toastLevel = ToastLevel.Success,
                )
                // History reloads only after a successful restore.
                viewModel.loadHistory()
            }
        } catch (e: Exception) {
            viewModel.state = viewModel.state.copy(
                toastMessage = "Error: ${e.message}",
                toastLevel = ToastLevel.Danger,
            )
        } finally {
            // In finally, so isLoading is cleared after success, failure or exception.
            viewModel.state = viewModel.state.copy(isLoading = false)
        }
    }
}
