package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput

@Composable
private fun VoidSupervisorSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Void transaksi > Rp 200.000 membutuhkan verifikasi supervisor.")
        // The error line only appears when a message is set.
        if (state.supervisorPinError != null) {
            Text(state.supervisorPinError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        CommonCompactOutlinedInput(
            value = state.supervisorPinInput,
            onValueChange = viewModel::onSupervisorPinInputChange,
            label = "Username Supervisor",
            modifier = Modifier.fillMaxWidth()
        )
    }
}

private fun onProductBarcodeScanned(viewModel: PenjualanViewModel, setShowScanner: (Boolean) -> Unit, barcode: String) {
    // The scanned code is written into the kode input first, so it is added the same way as a
    // typed code; the scanner closes only afterwards.
    viewModel.onKodeInputChange(barcode)
    viewModel.addFromKodeInput()
    setShowScanner(false)
}

private fun onCustomerBarcodeScanned(
    viewModel: PenjualanViewModel,
    setShowCustomerScanner: (Boolean) -> Unit,
    barcode: String
) {
    // The same order as the product scan: set the customer kode, add from it, then hide the
    // scanner.
    viewModel.onCustomerKodeChange(barcode)
    viewModel.addCustomerFromKodeInput()
    setShowCustomerScanner(false)
}

private fun onHistoryApplied(viewModel: PenjualanViewModel, onDismiss: () -> Unit, index: Int) {
    // The dialog closes only after the history entry is applied.
    viewModel.applyHistory(index)
    onDismiss()
}

private fun onHistoryEdited(viewModel: PenjualanViewModel, onDismiss: () -> Unit, index: Int) {
    viewModel.editHistory(index)
    onDismiss()
}
