/*
 * Adapts a per-item key function to an index lookup into items.
 */
package snr.keikopos.feature.sections

class TransaksiMenuGridKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
