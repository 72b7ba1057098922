package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BarangBarcodeItemModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangHargaMultiModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher

@Composable
private fun ColumnScope.pembelianSheetContent(
    viewModel: PembelianViewModel,
    initialized: MutableState<Boolean>,
    state: PembelianState,
    multiPriceList: SnapshotStateList<v_BarangHargaMultiModel>,
    mainHargaJual: MutableState<String>,
    hargaJualFocus: FocusRequester,
    multiFocusRequesters: List<FocusRequester>
) {
    // The key handler is rebuilt only when the view model instance changes.
    val handleKeyEvent = remember(viewModel) {
        pembelianKeyHandler(viewModel, initialized)
    }
    CommonSurfaceCard(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .onPreviewKeyEvent(handleKeyEvent)
    ) {
        pembelianCardContent(
            state,
            multiPriceList,
            mainHargaJual,
            hargaJualFocus,
            multiFocusRequesters,
            viewModel,
            initialized
        )
    }
}

private fun selectBarang(viewModel: PembelianViewModel, it: v_BarangModel) {
    onBarangSelected(viewModel, it)
}

private fun selectSupplier(viewModel: PembelianViewModel, it: SupplierModel) {
    onSupplierSelected(viewModel, it)
}

private fun selectBarangAndCloseAdd(viewModel: PembelianViewModel, it: v_BarangModel) {
    // The item is selected before the add-item view closes.
    onBarangSelected(viewModel, it)
    closeAddBarang(viewModel)
}

private fun printBarcodeLabels(
    scope: CoroutineScope,
    barcodeItemBarangList: List<BarangBarcodeItemModel>,
    showHargaOnBarcode: Boolean,
    barcodeLabelSize: LabelSize,
    snackbarHostState: SnackbarHostState,
    rs: RepositorySwitcher
) {
    // Printing runs in the caller's scope, and any exception ends as a failure snackbar instead of
    // escaping the coroutine.
    scope.launch {
        try {
            // associate keeps only the last item for a repeated id_barang, so the map holds one
            // entry per id while the list passed alongside keeps every item.
            val barangMap = barcodeItemBarangList
                .associate { it.barang.kode to it.barang }
            val arguments = hashMapOf<String, Any>(
                "labelSize" to barcodeLabelSize
            )

            rs.printEscPos(showHargaOnBarcode, arguments, "--", barcodeItemBarangList, barangMap)

            // showSnackbar suspends until the message is dismissed or times out, so this launch
            // stays active until then.
            snackbarHostState.showSnackbar(
                message = "Barcode dikirim ke printer",
                duration = SnackbarDuration.Short
            )
        } catch (e: Exception) {
            snackbarHostState.showSnackbar(
                message = "Gagal mencetak barcode: ${e.message}",
                duration = SnackbarDuration.Short
            )
        }
    }
}

private fun handleScannedBarcode(
    viewModel: PembelianViewModel,
    showCameraScanner: MutableState<Boolean>,
    barcodeText: String
) {
    // The scanned text must be stored as the code input before checkBarang runs, so the check
    // works on the scanned value.
    viewModel.onKodeInputChange(barcodeText)
    checkBarang(viewModel)
    // The camera scanner closes only after the scanned code has been handed to the view model.
    showCameraScanner.value = false
}

@Composable
private fun restartPembelianScreen(onBack: () -> Unit) {
    PembelianScreen(onBack)
}
