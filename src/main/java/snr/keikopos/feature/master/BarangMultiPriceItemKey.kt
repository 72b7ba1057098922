/*
 * Turns a per-item key function into one that takes a list index; its result is never null
 */
package snr.keikopos.feature.master

import snr.keikopos.models.BarangMultiPriceModel

class BarangMultiPriceItemKey(
    private val key: (BarangMultiPriceModel) -> Any,
    private val items: List<BarangMultiPriceModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
