package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Input
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel

@Composable
private fun CartSection(
    state: TransferStockState,
    onDelete: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    CommonSurfaceCard(modifier = modifier) {
        CartSectionLambda0(state, onDelete)
    }
}

@Composable
private fun TransferStockHistoryList(
    historyList: List<TransferStockHeadModel>,
    historyDetails: Map<String, List<TransferStockDetailModel>>,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    dateFilter: String,
    onDateFilterChange: (String) -> Unit,
    onExpand: (String) -> Unit,
    onEdit: (TransferStockHeadModel) -> Unit,
    onDelete: (TransferStockHeadModel) -> Unit,
    onUndelete: (TransferStockHeadModel) -> Unit,
    onReprint: (TransferStockHeadModel) -> Unit,
    modifier: Modifier = Modifier
) {
    // These labels are the choices offered for the date filter. The chosen label is passed through
    // as-is.
    val dateOptions = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Semua")
    // Id of the history entry whose details are currently shown, or null when none is expanded
    val expandedItemId = remember { mutableStateOf<String?>(null) }
    CommonSurfaceCard(modifier = modifier) {
        TransferStockHistoryListLambda3(
            historyList = historyList,
            historyDetails = historyDetails,
            onExpand = onExpand,
            onReprint = onReprint,
            onEdit = onEdit,
            onUndelete = onUndelete,
            onDelete = onDelete,
            searchQuery = searchQuery,
            onSearchQueryChange = onSearchQueryChange,
            dateFilter = dateFilter,
            dateOptions = dateOptions,
            onDateFilterChange = onDateFilterChange,
            expandedItemId = expandedItemId
        )
    }
}

private fun isWideScreenValue(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

private fun showCariBarangValue(showCariBarang: MutableState<Boolean>): Boolean = showCariBarang.value

private fun setShowCariBarang(showCariBarang: MutableState<Boolean>, value: Boolean) {
    showCariBarang.value = value
}

private fun showScannerValue(showScanner: MutableState<Boolean>): Boolean = showScanner.value

private fun setShowScanner(showScanner: MutableState<Boolean>, value: Boolean) {
    showScanner.value = value
}

private fun expandedItemIdValue(expandedItemId: MutableState<String?>): String? = expandedItemId.value

private fun setExpandedItemId(expandedItemId: MutableState<String?>, value: String?) {
    expandedItemId.value = value
}

private fun DisposableEffectScope.disposeTransferStockScreen(
    viewModel: TransferStockViewModel
): DisposableEffectResult = onDispose {
    viewModel.resetForm()
}

@Composable
private fun RowScope.TransferStockTopBarActions(
    viewModel: TransferStockViewModel,
    state: TransferStockState
) {
    // The icon shows where the tap leads, not the current view: the input icon while history is
    // open, the history icon otherwise.
    IconButton(onClick = { viewModel.toggleHistory() }) {
        Icon(
            imageVector = if (state.showHistory) Icons.AutoMirrored.Filled.Input else Icons.Default.History,
            contentDescription = if (state.showHistory) "Input" else "Riwayat"
        )
    }
}

// Locations are shown by name, falling back to their code when no name is set
private fun onLokasiAsalSelected(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    selected: String
) {
    // The first location whose shown label matches wins, so two locations with the same name
    // always resolve to the earlier one. An unmatched label changes nothing. The view model gets
    // the code, never the label.
    state.lokasiModels.firstOrNull { (it.nama ?: it.kode) == selected }?.let {
        viewModel.onLokasiAsalChange(it.kode)
    }
}

private fun onLokasiTujuanSelected(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    selected: String
) {
    // Same lookup as the source location: first match by shown label, no change when nothing
    // matches, and the code is what gets passed on.
    state.lokasiModels.firstOrNull { (it.nama ?: it.kode) == selected }?.let {
        viewModel.onLokasiTujuanChange(it.kode)
    }
}

private fun onKodeInput(viewModel: TransferStockViewModel, kode: String) {
    viewModel.onKodeChange(kode)
}
