/*
 * Gives the barcode field's Done action a named suspend call that forwards to saveMultiPrice.
 */
package snr.keikopos.feature.master

/**
 * Suspends until the passed save finishes; adds no logic of its own.
 */
suspend fun saveMultiPriceOnBarcodeDone(
    saveMultiPrice: suspend () -> Unit
) {
    saveMultiPrice()
}
