/*
 * Gives the Nama field's Done action a named suspend call that forwards to saveBiaya.
 */
package snr.keikopos.feature.master

/**
 * Suspends only for the given save; the caller supplies what runs.
 */
suspend fun saveBiayaOnNamaDone(saveBiaya: suspend () -> Unit) {
    saveBiaya()
}
