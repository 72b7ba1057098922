/*
 * Passes an index and its list item to the key function and returns the key it gives.
 */
package snr.keikopos.feature.shared

class ItemsIndexedKeyLambda(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
