package snr.keikopos.feature.master

private suspend fun runSavePerusahaanFirst(savePerusahaan: suspend () -> Unit) {
    savePerusahaan()
}
