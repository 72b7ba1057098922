/*
 * Turns a per-item content-type function into a lookup by list position, applying it to the item
 * at that index.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.models.ReturJualHeadModel

class ContentTypeAtIndex(
    private val contentType: (ReturJualHeadModel) -> Any?,
    private val items: List<ReturJualHeadModel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
