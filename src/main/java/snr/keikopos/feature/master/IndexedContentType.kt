/*
 * Adapts a per-item content type function into a lookup by list index.
 */
package snr.keikopos.feature.master

private class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list access.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
