package snr.keikopos.feature.transaksi.penjualan

/**
 * Attempts an immediate upload of the unsynced transactions; a failure is
 * only logged.
 */
internal suspend fun syncUnsyncedImmediately(viewModel: PenjualanViewModel) {
    // Any exception is swallowed; unsynced data stays for a later upload attempt.
    try {
        viewModel.jualRepository.uploadUnsynced()
    } catch (e: Exception) {
        println("Immediate sync failed: ${e.message}")
    }
}
