package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.feature.shared.CalculatorHargaScreen
import snr.keikopos.feature.shared.CalculatorPPNScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

@Composable
private fun ColumnScope.HargaCalcSection(
    viewModel: PembelianViewModel,
    showCalcHargaDelegate: MutableState<Boolean>
) {
    CommonSurfaceCard(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
    ) {
        CalculatorHargaScreen(
            onDismiss = { showCalcHargaDelegate.value = false },
            onResult = { result, qty ->
                viewModel.onHPPChange(result)
                viewModel.onQtyChange(qty)
                showCalcHargaDelegate.value = false
                if (AppState.isHardwareKeyboardAvailable) {
                    viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP)
                }
            }
        )
    }
}

@Composable
private fun ColumnScope.PpnCalcSection(
    viewModel: PembelianViewModel,
    showCalcPPNDelegate: MutableState<Boolean>
) {
    CommonSurfaceCard(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
    ) {
        CalculatorPPNScreen(
            onDismiss = { showCalcPPNDelegate.value = false },
            onResult = { result, qty ->
                viewModel.onHPPChange(result)
                viewModel.onQtyChange(qty)
                showCalcPPNDelegate.value = false
                if (AppState.isHardwareKeyboardAvailable) {
                    viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP)
                }
            }
        )
    }
}

// ============================================================================
// EVENT HANDLERS
// ============================================================================

private fun onMainHargaJualChange(mainHargaJualDelegate: MutableState<String>, value: String) {
    mainHargaJualDelegate.value = value
}

private fun KeyboardActionScope.submitMainHargaJual(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJualDelegate: MutableState<String>
) {
    // Only the main price and the multi-price list are sent here; the grosir and special prices
    // are left out.
    val hargaUtama = mainHargaJualDelegate.value.toDoubleLocale()
    // toList hands over a copy, so later edits to the state list do not alter the list already
    // submitted.
    viewModel.executeUpdateBarang(hargaUtama, multiPriceList.toList())
    // Every submit path clears this flag after passing the prices to the view model.
    initialized.value = false
}

private fun KeyboardActionScope.focusFirstMultiField(multiFocusRequesters: List<FocusRequester>) {
    // Guards against an index error when there are no multi-price fields.
    if (multiFocusRequesters.isNotEmpty()) {
        multiFocusRequesters[0].requestFocus()
    }
}

private fun KeyboardActionScope.submitAllPrices(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJualDelegate: MutableState<String>,
    mainHargaGrosirDelegate: MutableState<String>,
    mainHargaSpecialDelegate: MutableState<String>
) {
    // All three main prices are read from their text fields at submit time, not taken from earlier
    // parsed values.
    val hargaUtama = mainHargaJualDelegate.value.toDoubleLocale()
    val hargaGrosir = mainHargaGrosirDelegate.value.toDoubleLocale()
    val hargaSpecial = mainHargaSpecialDelegate.value.toDoubleLocale()
    viewModel.executeUpdateBarang(
        hargaUtama,
        multiPriceList.toList(),
        hargaGrosir,
        hargaSpecial
    )
    initialized.value = false
}

private fun updateMainHargaGrosir(mainHargaGrosirDelegate: MutableState<String>, value: String) {
    mainHargaGrosirDelegate.value = value
}

private fun KeyboardActionScope.submitAllPricesNext(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJualDelegate: MutableState<String>,
    mainHargaGrosirDelegate: MutableState<String>,
    mainHargaSpecialDelegate: MutableState<String>
) {
    val hargaUtama = mainHargaJualDelegate.value.toDoubleLocale()
    val hargaGrosir = mainHargaGrosirDelegate.value.toDoubleLocale()
    val hargaSpecial = mainHargaSpecialDelegate.value.toDoubleLocale()
    viewModel.executeUpdateBarang(
        hargaUtama,
        multiPriceList.toList(),
        hargaGrosir,
        hargaSpecial
    )
    initialized.value = false
}

private fun updateMainHargaSpecial(mainHargaSpecialDelegate: MutableState<String>, value: String) {
    mainHargaSpecialDelegate.value = value
}

private fun updateMultiPriceHarga(
    item: BarangMultiPriceModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    idx: Int,
    newVal: String
) {
    val newHarga = newVal.toDoubleLocale()
    // A missing quantity counts as 1, so the total then equals the unit price.
    val qty = item.qty ?: 1.0
    // The whole element is replaced with a copy so the SnapshotStateList records the change. For
    // example, harga 5000 with qty 2 gives total 10000.
    multiPriceList[idx] = item.copy(harga = newHarga, hargaGab = newHarga * qty)
}

private fun updateMultiPriceHargaGabungan(
    item: BarangMultiPriceModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    idx: Int,
    newVal: String
) {
    val newHargaGab = newVal.toDoubleLocale()
    val qty = item.qty ?: 1.0
    // Harga satuan = harga gabungan / qty
    val newHarga = if (qty != 0.0) newHargaGab / qty else 0.0
    // The combined price is stored as the total unchanged. For example, 30000 for qty 3 gives
    // harga 10000 and total 30000.
    multiPriceList[idx] = item.copy(harga = newHarga, hargaGab = newHargaGab)
}

private fun KeyboardActionScope.submitMultiPriceHargaJual(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJualDelegate: MutableState<String>
) {
    val hargaUtama = mainHargaJualDelegate.value.toDoubleLocale()
    viewModel.executeUpdateBarang(hargaUtama, multiPriceList.toList())
    initialized.value = false
}

private fun KeyboardActionScope.focusNextMultiField(idx: Int, multiFocusRequesters: List<FocusRequester>) {
    // On the last field nothing happens; focus does not wrap to the first field.
    if (idx < multiFocusRequesters.size - 1) {
        multiFocusRequesters[idx + 1].requestFocus()
    }
}

private fun submitAllPricesOnSave(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJualDelegate: MutableState<String>,
    mainHargaGrosirDelegate: MutableState<String>,
    mainHargaSpecialDelegate: MutableState<String>
) {
    val hargaUtama = mainHargaJualDelegate.value.toDoubleLocale()
    val hargaGrosir = mainHargaGrosirDelegate.value.toDoubleLocale()
    val hargaSpecial = mainHargaSpecialDelegate.value.toDoubleLocale()
    viewModel.executeUpdateBarang(
        hargaUtama,
        multiPriceList.toList(),
        hargaGrosir,
        hargaSpecial
    )
    initialized.value = false
}
