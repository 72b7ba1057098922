/*
 * Renders a list row according to the item's type: category and group headers only display, while
 * header and account rows forward edits, deletes and clicks to the view model.
 */
package snr.keikopos.feature.akuntansi.coa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders one row of the grouped chart-of-accounts list.
class CoAItemContent(
    private val items: List<CoAGroupedItem>,
    private val viewModel: CoAViewModel
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within the bounds of items, or the list lookup throws.
        when (val item = items[index]) {
            is CoAGroupedItem.CategoryHeader -> {
                CategoryHeaderRow(item.category)
            }

            is CoAGroupedItem.GroupHeader -> {
                GroupHeaderRow(item.group)
            }

            is CoAGroupedItem.HeaderItem -> {
                // Deleting passes only the header's id, while editing passes the whole header.
                HeaderRow(
                    header = item.header,
                    onEdit = { viewModel.onEditHeader(item.header) },
                    onDelete = { viewModel.onDeleteHeader(item.header.id) }
                )
            }

            is CoAGroupedItem.AkunItem -> {
                AkunRow(
                    akun = item.akun,
                    onClick = { viewModel.onAkunClicked(item.akun) }
                )
            }
        }
    }
}
