package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens

// Content of the cart section: its title, the header row of column labels,
// the divider, and the list of cart items.
@Composable
private fun cartSectionContent(state: TransferStockState, onDelete: (Int) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd)
    ) {
        // Shows the item count, 0 when the cart is empty.
        Text(
            text = "Daftar Barang (${state.cartItems.size})",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Weights 0.3, 1, 1.8 and 0.5 (sum 3.6) share the width left after the fixed 40.dp
            // Aksi column and the four 4.dp gaps, so Nama Barang gets 1.8/3.6, half of that space.
            Text("No", Modifier.weight(0.3f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            Text("Kode", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            Text("Nama Barang", Modifier.weight(1.8f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            Text("Qty", Modifier.weight(0.5f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End)
            Text("Aksi", Modifier.width(40.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }

        HorizontalDivider()

        // Column gives this child only the height left below the header and divider, so the list
        // scrolls within that space.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Passing this LazyColumn's scope lets the items be emitted straight into this list.
            cartSectionItems(state, onDelete, this)
        }
    }
}
