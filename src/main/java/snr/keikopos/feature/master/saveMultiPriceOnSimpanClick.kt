/*
 * Gives the Simpan click a named suspend call that forwards to saveMultiPrice.
 */
package snr.keikopos.feature.master

/**
 * Suspends until the passed save finishes; adds no logic of its own.
 */
suspend fun saveMultiPriceOnSimpanClick(
    saveMultiPrice: suspend () -> Unit
) {
    saveMultiPrice()
}
