package snr.keikopos.feature.master

private suspend fun runSavePerusahaanSecond(savePerusahaan: suspend () -> Unit) {
    savePerusahaan()
}
