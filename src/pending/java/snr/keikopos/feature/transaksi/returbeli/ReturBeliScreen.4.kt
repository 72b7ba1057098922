package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.models.v_BarangModel

private fun selectBarang(viewModel: ReturBeliViewModel, barang: v_BarangModel) {
    viewModel.onBarangSelected(barang)
}

/**
 * Puts the scanned barcode into the code input before checking it, so the check runs on the
 * scanned code rather than earlier typed input. The scanner closes after both calls.
 */
private fun onBarcodeScanned(viewModel: ReturBeliViewModel, showScanner: MutableState<Boolean>, barcode: String) {
    viewModel.onKodeInputChange(barcode)
    viewModel.checkBarang()
    setShowScanner(showScanner, false)
}

/**
 * isChecked is not passed on. Each call flips the view model's own flag, whatever state was
 * requested.
 */
private fun onSupplierInfoToggle(viewModel: ReturBeliViewModel, isChecked: Boolean) {
    viewModel.toggleSupplierInfo()
}

// The transaction number field is read-only, so edits are ignored.
private fun onNoTrxChange(value: String) {
}

@Composable
private fun ReturBeliInfoSectionContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // No. Transaksi
        CommonCompactOutlinedInput(
            value = state.returHead.noTrx,
            onValueChange = {  onNoTrxChange(it) },
            label = "No. Transaksi",
            modifier = Modifier.fillMaxWidth(),
            readOnly = true
        )

        // Supplier dropdown
        CommonExposedDropdown(
            label = "Supplier",
            options = state.listSupplier.map { it.kode },
            selectedValue = state.returHead.supplier ?: "000",
            onValueChange = viewModel::onSupplierSelected,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Same check as after a scan, applied to whatever code is already typed.
 */
private fun onKeyboardAction(viewModel: ReturBeliViewModel, scope: KeyboardActionScope) {
    viewModel.checkBarang()
}
