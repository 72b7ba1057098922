/*
 * Supplies the per-index body of a lazy grid of MasterMenuItem entries. Each entry is drawn as a
 * MenuCard, and a click reports that item's title through onNavigate.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.global.MenuCard

internal class MasterMenuGridItemContent(
    private val items: List<MasterMenuItem>,
    private val onNavigate: (String) -> Unit
) {
    /**
     * The index is read straight from items, so it must lie within the list or the lookup throws.
     * The title, not the whole item, is what onNavigate receives.
     */
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        MenuCard(
            title = item.title,
            description = item.description,
            icon = item.icon,
            badges = item.badges,
            color = item.color,
            maxLines = 1,
            // Keep the same click handler across recompositions for this item
            onClick = remember(onNavigate, item) { { onNavigate(item.title) } }
        )
    }
}
