/*
 * Turns a per-item key function into an index lookup over the given list.
 */
package snr.keikopos.feature.transaksi.transfer_stock

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
