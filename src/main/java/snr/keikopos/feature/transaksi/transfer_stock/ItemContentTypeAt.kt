/*
 * Turns a per-item content-type function into an index lookup over the list; an out-of-range index
 * throws.
 */
package snr.keikopos.feature.transaksi.transfer_stock

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
