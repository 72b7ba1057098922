/*
 * Adapts a per-item contentType function to an index lookup into items; an index outside the list
 * throws.
 */
package snr.keikopos.feature.sections

class TransaksiMenuGridContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
