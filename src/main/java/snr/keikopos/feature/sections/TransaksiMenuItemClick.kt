/*
 * Click action for a menu card that passes the item's title to onNavigate each time it is invoked.
 */
package snr.keikopos.feature.sections

internal class TransaksiMenuItemClick(
    private val onNavigate: (String) -> Unit,
    private val item: TransaksiMenuItem,
) : () -> Unit {
    fun navigate() {
        onNavigate(item.title)
    }
    override operator fun invoke() = navigate()
}
