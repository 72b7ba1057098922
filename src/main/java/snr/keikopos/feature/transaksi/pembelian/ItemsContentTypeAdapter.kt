/*
 * Turns a list index into the content type computed for the item at that index, and an index
 * outside items throws.
 */
package snr.keikopos.feature.transaksi.pembelian

class ItemsContentTypeAdapter(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
