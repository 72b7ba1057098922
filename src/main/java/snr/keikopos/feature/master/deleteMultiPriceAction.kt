/*
 * Builds a no-argument callback that returns at once; each call launches a new coroutine in scope
 * to delete item
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.models.BarangMultiPriceModel

fun deleteMultiPriceAction(
    scope: CoroutineScope,
    deleteMultiPrice: suspend (BarangMultiPriceModel) -> Unit,
    item: BarangMultiPriceModel
): () -> Unit {
    return { scope.launch { deleteMultiPriceItem(deleteMultiPrice, item) } }
}
