package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency

@Composable
private fun ReturJualCartContent(
    state: ReturJualState,
    viewModel: ReturJualViewModel
) {
    // An empty cart shows a centered placeholder instead of an empty list.
    if (state.cartItems.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Keranjang Kosong", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows have no key, so each callback captures the row's list position when composed.
            // After a remove, later rows shift up one place and any state remembered inside a row
            // stays with the position, not the item.
            itemsIndexed(
                items = state.cartItems
            ) { index, item ->
                Box(modifier = Modifier.fillMaxWidth()) {
                    ReturJualCartItemRow(
                        item = item,
                        onSwipe = { viewModel.onSwipeItem(index) },
                        onRemove = { viewModel.removeFromCart(index) },
                        onDragStart = { viewModel.onDragStart(index) },
                        onDrag = { offset ->
                            viewModel.onDrag(index, offset)
                        },
                        onDragStop = { viewModel.onDragStop(index) },
                        onItemClick = {
                            viewModel.onItemPriceClick(index)
                        }
                    )
                }
            }
        }
    }
}

/**
 * The total is shown as already computed in state; it is not re-summed from the cart here.
 */
@Composable
private fun ReturJualSummaryContent(state: ReturJualState) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both texts are fixed white rather than taken from the color scheme, so they ignore theme
        // changes.
        Text(
            text = "TOTAL RETUR", 
            color = Color.White, 
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = formatCurrency(state.grandTotal), 
            color = Color.White, 
            style = MaterialTheme.typography.headlineSmall, 
            fontWeight = FontWeight.ExtraBold
        )
    }
}
