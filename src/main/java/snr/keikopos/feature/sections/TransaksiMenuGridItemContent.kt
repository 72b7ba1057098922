/*
 * Renders the grid cell at an index as a MenuCard. It reads the entry from items, casts it to
 * TransaksiMenuItem, and passes the item's title to onNavigate on click.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.global.MenuCard

class TransaksiMenuGridItemContent(
    private val items: List<Any?>,
    private val onNavigate: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every entry must be a TransaksiMenuItem; any other value, including null, makes this
        // cast throw.
        val item = items[index] as TransaksiMenuItem
        MenuCard(
            title = item.title,
            description = item.description,
            icon = item.icon,
            badges = item.badges,
            color = item.color,
            maxLines = 2,
            onClick = remember(onNavigate, item) { TransaksiMenuItemClick(onNavigate, item) }
        )
    }
}
