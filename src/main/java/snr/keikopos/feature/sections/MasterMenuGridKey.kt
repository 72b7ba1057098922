/*
 * Turns a per-item key function into an index-based one by reading items at that index.
 */
package snr.keikopos.feature.sections

internal class MasterMenuGridKey(
    private val key: (MasterMenuItem) -> Any?,
    private val items: List<MasterMenuItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
