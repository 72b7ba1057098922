/*
 * Maps an index to its item's key via key(items[index]); a bad index throws.
 */
package snr.keikopos.feature.master

class EdcKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
