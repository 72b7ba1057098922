/*
 * Reads the list entry at an index, then always returns null.
 */
package snr.keikopos.feature.shared

class ItemsIndexedContentLambda(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
