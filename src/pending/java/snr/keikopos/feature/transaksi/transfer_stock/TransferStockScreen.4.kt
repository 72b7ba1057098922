package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatThousandSeparator

@Composable
private fun ActiveItemDetails(state: TransferStockState) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null name renders as an empty line, which keeps the layout height stable.
        Text(
            text = state.activeBarang?.nama ?: "",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Kode: ${state.activeBarang?.kode}",
                style = MaterialTheme.typography.labelSmall
            )
            // A missing stock value is shown as 0 rather than blank, so the row always shows a
            // number.
            Text(
                text = "Stok: ${(state.activeBarang?.stok ?: 0.0).formatThousandSeparator()}",
                style = MaterialTheme.typography.labelSmall
            )
        }

        // A missing price falls back to 0.0 before formatting, the same as stock.
        Text(
            text = "Harga: ${(state.activeBarang?.harga ?: 0.0).formatThousandSeparator()}",
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * The raw text is passed on unparsed, so any parsing of the quantity happens in the view model.
 */
private fun onQtyChangeHandler(viewModel: TransferStockViewModel, qty: String) {
    viewModel.onQtyChange(qty)
}

@Composable
private fun AddItemButton(viewModel: TransferStockViewModel) {
    // Each tap calls addItemToCart once. This button does no checking of its own.
    IconButton(
        onClick = { viewModel.addItemToCart() }
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Tambah Item ke Keranjang"
        )
    }
}

private fun onKeteranganChangeHandler(viewModel: TransferStockViewModel, keterangan: String) {
    viewModel.onKeteranganChange(keterangan)
}
