/*
 * Maps an index to the key function's result for that item.
 */
package snr.keikopos.feature.master

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
