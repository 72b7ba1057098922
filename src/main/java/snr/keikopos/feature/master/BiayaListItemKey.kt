/*
 * Maps an index to the key function's result for that list item.
 */
package snr.keikopos.feature.master

class BiayaListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
