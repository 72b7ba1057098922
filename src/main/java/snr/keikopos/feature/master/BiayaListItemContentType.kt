/*
 * Turns a per-item content-type function into an index lookup; bad indexes throw.
 */
package snr.keikopos.feature.master

class BiayaListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
