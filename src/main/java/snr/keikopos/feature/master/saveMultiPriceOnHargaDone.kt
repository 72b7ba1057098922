/*
 * Gives the harga field's Done action a named suspend call that forwards to saveMultiPrice.
 */
package snr.keikopos.feature.master

/**
 * Suspends until the passed save finishes; adds no logic of its own.
 */
suspend fun saveMultiPriceOnHargaDone(
    saveMultiPrice: suspend () -> Unit
) {
    saveMultiPrice()
}
