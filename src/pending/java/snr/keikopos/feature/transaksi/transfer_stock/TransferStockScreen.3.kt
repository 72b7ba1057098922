package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment

/**
 * Passes the unit string straight to the view model without checking or changing it.
 */
private fun handleSatuanChange(
    viewModel: TransferStockViewModel,
    satuan: String
) {
    viewModel.onSatuanChange(satuan)
}

@Composable
fun TransferStockScreen(
    viewModel: TransferStockViewModel
) {
    // remember keeps these flags across recompositions but not across configuration changes or
    // process death.
    var showScanner by remember { mutableStateOf(false) }
    var showCariBarang by remember { mutableStateOf(false) }

    // Top bar actions: open the barcode scanner or the item search
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each button only sets its own flag to true, and neither flag is ever reset to false
        // here.
        IconButton(
            onClick = {
                showScanner = true
            }
        ) {
            transferStockScannerIcon()
        }
        IconButton(
            onClick = {
                showCariBarang = true
            }
        ) {
            transferStockCariBarangIcon()
        }
    }
}
