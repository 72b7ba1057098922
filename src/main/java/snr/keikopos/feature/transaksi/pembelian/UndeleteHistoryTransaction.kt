/*
 * Restores a deleted purchase transaction, reports the outcome as a toast, and reloads history
 * only after success.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel

suspend fun PembelianViewModel.undeleteHistoryTransaction(item: BeliHeadModel) {
    try {
        beliRepository.undeleteTransaction(item.noTrx ?: "")
        state = state.copy(toastMessage = "Transaksi berhasil dipulihkan", toastLevel = ToastLevel.Success)
        loadHistory()
    } catch (e: Exception) {
        state = state.copy(toastMessage = "Gagal memulihkan: ${e.message}", toastLevel = ToastLevel.Danger)
    } finally {
        // Clears the loading flag on both success and failure.
        state = state.copy(isLoading = false)
    }
}
