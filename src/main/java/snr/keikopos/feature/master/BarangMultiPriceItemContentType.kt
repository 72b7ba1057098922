/*
 * Turns a per-item content-type function into one that takes a list index
 */
package snr.keikopos.feature.master

import snr.keikopos.models.BarangMultiPriceModel

class BarangMultiPriceItemContentType(
    private val contentType: (BarangMultiPriceModel) -> Any?,
    private val items: List<BarangMultiPriceModel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index must lie within items, else get throws
        return contentType(items[index])
    }
}
