/*
 * Gives the combined-price Done action a named suspend call that forwards to saveMultiPrice.
 */
package snr.keikopos.feature.master

/**
 * Suspends until the passed save finishes; adds no logic of its own.
 */
suspend fun saveMultiPriceOnHargaGabunganDone(
    saveMultiPrice: suspend () -> Unit
) {
    saveMultiPrice()
}
