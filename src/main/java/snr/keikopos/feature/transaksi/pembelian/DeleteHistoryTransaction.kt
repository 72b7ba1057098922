/*
 * Deletes a purchase transaction through the repository, reports the outcome as a toast in state,
 * and reloads history only after a successful delete.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel

suspend fun PembelianViewModel.deleteHistoryTransaction(item: BeliHeadModel) {
    try {
        // A null transaction number is passed on as an empty string.
        beliRepository.deleteTransaction(item.noTrx ?: "")
        state = state.copy(toastMessage = "Transaksi berhasil dihapus", toastLevel = ToastLevel.Success)
        loadHistory()
    } catch (e: Exception) {
        println("Exception saat menghapus transaksi pembelian: ${e.message}, NoTrx=${item.noTrx}")
        state = state.copy(toastMessage = "Gagal menghapus: ${e.message}", toastLevel = ToastLevel.Danger)
    } finally {
        // Clears the loading flag whether the delete succeeded or failed.
        state = state.copy(isLoading = false)
    }
}
