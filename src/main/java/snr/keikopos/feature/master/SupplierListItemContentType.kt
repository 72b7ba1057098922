/*
 * Turns an item-based content-type function into an index-based one by first reading the item at
 * that index from the held list.
 */
package snr.keikopos.feature.master

internal class SupplierListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
