/*
 * Gives the Simpan click a named suspend call that forwards to saveBiaya.
 */
package snr.keikopos.feature.master

/**
 * Suspends only for the given save; the caller supplies what runs.
 */
suspend fun saveBiayaOnSimpanClick(saveBiaya: suspend () -> Unit) {
    saveBiaya()
}
