/*
 * Turns a per-item content-type function into an index-based one by reading items at that index,
 * so the index must be within items.
 */
package snr.keikopos.feature.sections

internal class MasterMenuGridContentType(
    private val contentType: (MasterMenuItem) -> Any?,
    private val items: List<MasterMenuItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
