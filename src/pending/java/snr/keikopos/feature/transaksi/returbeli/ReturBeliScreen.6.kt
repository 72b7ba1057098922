package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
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

// Content of the cart list (empty or filled) and of the total summary row.

@Composable
private fun ReturBeliCartSectionContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {
    // An empty cart shows a centred placeholder rather than an empty list, so the area is never
    // blank.
    if (state.cartItems.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Keranjang Kosong",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.outline
            )
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            // Rows are not given keys, so each row is identified by its position in cartItems, and
            // that index is passed on to the item content.
            itemsIndexed(state.cartItems) { index, item ->
                ReturBeliCartItemContent(index, item, viewModel)
            }
        }
    }
}

@Composable
private fun ReturBeliSummaryContent(state: ReturBeliState) {
    // SpaceBetween keeps the label at the left edge and the amount at the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both texts are white and this Row sets no background, so they depend on a dark container
        // around it.
        Text("TOTAL RETUR", color = Color.White, style = MaterialTheme.typography.labelSmall)
        // The total is only formatted here from state.grandTotal and is never recomputed from the
        // cart items.
        Text(
            formatCurrency(state.grandTotal),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
