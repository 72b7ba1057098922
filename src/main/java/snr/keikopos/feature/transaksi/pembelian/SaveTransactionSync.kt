/*
 * Uploads unsynced purchase records immediately; any exception is printed and swallowed, never
 * rethrown.
 */
package snr.keikopos.feature.transaksi.pembelian

internal suspend fun PembelianViewModel.saveTransactionSync() {
    try {
        beliRepository.uploadUnsynced()
    } catch (e: Exception) {
        println("Immediate sync failed: ${e.message}")
    }
}
