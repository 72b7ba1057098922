/*
 * Turns a list index into a content type by applying contentType to items[index]; an out-of-range
 * index throws.
 */
package snr.keikopos.feature.master

class EdcContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
