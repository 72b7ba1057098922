package snr.keikopos.feature.master

/**
 * Suspends until the supplied delete callback finishes; adds no confirmation or error handling.
 */
private suspend fun deleteBarangAction(deleteBarang: suspend () -> Unit) {
    deleteBarang()
}
