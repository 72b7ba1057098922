/*
 * Suspends until deleteMultiPrice finishes with item; any exception it throws reaches the caller
 */
package snr.keikopos.feature.master

import snr.keikopos.models.BarangMultiPriceModel

suspend fun deleteMultiPriceItem(
    deleteMultiPrice: suspend (BarangMultiPriceModel) -> Unit,
    item: BarangMultiPriceModel
) {
    deleteMultiPrice(item)
}
