/*
 * Builds the Compose UI for moving stock between two locations: an entry form, a cart of pending
 * lines, and a history of saved transfers. TransferStockScreen creates a TransferStockViewModel
 * and reads its state on every composition. It passes state values and view-model method
 * references down to the private composables, which call back into the view model instead of
 * keeping their own form data. The only local state is the scanner and item-search flags, which
 * are remembered MutableState objects shared with the helpers that open and close them, and the
 * history expansion id. Focus moves and toasts follow a request-then-acknowledge order: state
 * names a target or message, an effect acts on it, then resetFocus or consumeToast is called.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlinx.coroutines.delay
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonDialog
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import kotlin.time.Duration.Companion.milliseconds
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Input
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel
import androidx.compose.runtime.setValue
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatThousandSeparator
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Save
import androidx.compose.ui.input.key.onPreviewKeyEvent
import snr.keikopos.global.CommonCompactButton
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.SnackbarData
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.formatDateTimeString

/**
 * Entry screen. The view model and every remembered object below belong to this composition, so
 * leaving the screen drops them after clear() has run. onBack is used by the back button, by the
 * success dialog's close action and by the quantity key handler.
 */
@Composable
fun TransferStockScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    // The view model is rebuilt only when repositorySwitcher changes. sessionManager is captured
    // when it is built, so a new sessionManager on its own does not create a new view model.
    val viewModel: TransferStockViewModel = remember(repositorySwitcher) {
        TransferStockViewModel(repositorySwitcher, sessionManager)
    }
    // Everything the form, cart, history and dialogs show comes from this value. Apart from the
    // dialog flags, focus requesters and history expansion, no screen data is held locally, so
    // changes must go through the view model's methods.
    val state = viewModel.state
    val isWideScreen by AppState.isWideScreenState()

    val snackbarHostState = remember { SnackbarHostState() }
    val showCariBarang = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the item-search sheet open fully in one step instead of stopping
    // at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Each input gets its own requester. A requester can only take focus after its focusRequester
    // modifier has been attached in a laid-out composable, which is why the effects below wait
    // before requesting focus.
    val focusKode = remember { FocusRequester() }
    val focusQty = remember { FocusRequester() }
    val focusSatuan = remember { FocusRequester() }
    val mainFocus = remember { FocusRequester() }

    // Keyed on Unit, so the effect is set up once and clear() runs exactly when the screen leaves
    // composition, not on recompositions.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.clear()
        }
    }

    // Restarts whenever the view model sets a new focus target. After a 100 ms wait for the target
    // field to be composed, it requests focus and then calls resetFocus. The reset returns the key
    // to None, so a later request for the same field changes the key again. Without the reset, a
    // second request for Qty would leave the key unchanged and this effect would not run.
    LaunchedEffect(state.focusRequesterTarget) {
        if (state.focusRequesterTarget != FocusTarget.None) {
            delay(100.milliseconds)
            try {
                when (state.focusRequesterTarget) {
                    FocusTarget.Kode   -> focusKode.requestFocus()
                    FocusTarget.Satuan -> focusSatuan.requestFocus()
                    FocusTarget.Qty    -> focusQty.requestFocus()
                    else               -> Unit
                }
            } catch (e: Exception) { /* ignore */ }
            viewModel.resetFocus()
        }
    }

    // Runs once on first composition: after 200 ms the kode field gets focus, so a scanner or
    // keyboard can type straight into it.
    LaunchedEffect(Unit) {
        delay(200.milliseconds)
        try { focusKode.requestFocus() } catch (e: Exception) { }
    }

    // showSnackbar suspends until the snackbar is dismissed or times out, so consumeToast only
    // runs after the message has been shown. If a new message arrives first, the key changes and
    // this coroutine is cancelled, so consumeToast runs only after the newer message.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

    // The root box stacks the main column, the snackbar host and every dialog or sheet, so dialogs
    // drawn later in this block appear above the form.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(mainFocus)
            .focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CommonTopAppBar(
                title = "Transfer Stock",
                subtitle = "Mutasi stok antar gudang/cabang",
                onBack = onBack,
                actions = { TransferStockTopBarActions(viewModel, state) }
            )

            // History mode replaces both the input form and the cart. All filtering, expansion
            // loading and history actions are forwarded to the view model.
            if (state.showHistory) {
                TransferStockHistoryList(
                    historyList = state.historyList,
                    historyDetails = state.historyDetails,
                    searchQuery = state.historySearchQuery,
                    onSearchQueryChange = viewModel::onHistorySearchQueryChange,
                    dateFilter = state.historyDateFilter,
                    onDateFilterChange = viewModel::onHistoryDateFilterChange,
                    onExpand = viewModel::onHistoryExpand,
                    onEdit = viewModel::editHistory,
                    onDelete = viewModel::confirmDeleteHistory,
                    onUndelete = viewModel::undeleteHistory,
                    onReprint = viewModel::reprintHistory,
                    modifier = Modifier.weight(1f)
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                    verticalAlignment = Alignment.Top
                ) {
                    // On a wide screen the form takes 0.4 of the width and the cart 0.6. On a
                    // narrow screen the form takes the full width and the cart section is not
                    // composed at all.
                    CommonSurfaceCard(
                        modifier = Modifier.weight(if (isWideScreen) 0.4f else 1f).wrapContentHeight(),
                        content = {
                            TransferStockScreenBody(state, viewModel, focusKode, focusSatuan, focusQty, onBack, showCariBarang, showScanner)
                        }
                    )

                    if (isWideScreen) {
                        CartSection(
                            state = state,
                            onDelete = { viewModel.confirmDelete(it) },
                            modifier = Modifier.weight(0.6f).fillMaxHeight(),

                        )
                    }
                }
            }
        }

        // Every snackbar is drawn through snackbarContent, which styles it by the state's current
        // toastLevel.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = CommonUiDimens.spacingMd),
            snackbar = { data -> snackbarContent(state, data) }
        )

        // Each dialog is composed only while its state flag is set. Confirm and cancel go to the
        // view model, and dismissing by tapping outside does nothing.
        if (state.showConfirmDelete) {
            CommonDialog(title = "Hapus Barang", message = "Yakin ingin menghapus barang dari daftar?", onConfirm = { viewModel.executeDelete() }, onDismiss = {}, onCancel = { viewModel.cancelDelete() }, confirmText = "HAPUS", cancelText = "Batal")
        }
        if (state.showConfirmDeleteHistory) {
            // The transfer number comes from deleteHistoryTarget and is blank when no target is
            // set.
            CommonDialog(title = "Hapus Transaksi", message = "Yakin ingin menghapus transaksi ${state.deleteHistoryTarget?.noTrx ?: ""}?", onConfirm = { viewModel.executeDeleteHistory() }, onDismiss = {}, onCancel = { viewModel.cancelDeleteHistory() }, confirmText = "HAPUS", cancelText = "Batal")
        }
        if (state.showSuccessModal) {
            // The message counts state.cartItems at the time the dialog is drawn. TRANSFER LAGI
            // starts a new transaction, while TUTUP leaves the screen through onBack.
            CommonDialog(title = "Transfer Berhasil", message = "No. Trx: ${state.noTrx}\n${state.cartItems.size} item ditransfer dari ${state.lokasiAsal} ke ${state.lokasiTujuan}", onConfirm = { viewModel.newTransaction() }, onDismiss = onBack, onCancel = {}, confirmText = "TRANSFER LAGI", dismissText = "TUTUP")
        }
        if (showScanner.value) {
            // scannerResult hides the scanner first and then hands the code to the view model.
            ScannerDialog(onDismiss = { showScanner.value = false }, onScan = { code -> scannerResult(viewModel, showScanner, code) })
        }

        if (showCariBarang.value) {
            // The sheet is 60% of the width on wide screens and 90% otherwise.
            // CommonResponsiveSheet receives isWideScreen, so it can choose its own presentation.
            val dialogWidth = if (isWideScreen) 0.6f else 0.9f
            CommonResponsiveSheet(show = true, onDismiss = { showCariBarang.value = false }, sheetState = sheetState, isWideScreen = isWideScreen, widthFraction = dialogWidth) {
                cariBarangContent(state, viewModel, showCariBarang, this)
            }
        }
    }
}

/**
 * Wraps the cart list in the shared card style. Only the wide layout composes it.
 */
@Composable
private fun CartSection(
    state: TransferStockState,
    onDelete: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    CommonSurfaceCard(modifier = modifier) {
        cartSectionContent(state, onDelete)
    }
}

/**
 * Holds the expansion state itself because it is purely visual. Search text and date filter stay
 * in the view model and come back in as searchQuery and dateFilter. Only one entry can be open at
 * a time, since a single id is stored.
 */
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
    // These strings are both the labels and the values passed to onDateFilterChange, so the view
    // model receives the exact text that is displayed.
    val dateOptions = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Semua")
    // Id of the history entry whose details are currently shown, or null when none is expanded
    val expandedItemId = remember { mutableStateOf<String?>(null) }
    CommonSurfaceCard(modifier = modifier) {
        TransferStockHistoryListContent(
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

/**
 * Returns the onDispose result that calls viewModel.clear(), the same cleanup the screen's
 * DisposableEffect does inline.
 */
private fun DisposableEffectScope.disposeTransferStockScreen(
    viewModel: TransferStockViewModel
): DisposableEffectResult = onDispose {
    viewModel.clear()
}

/**
 * The single top-bar action toggles history mode. The icon and its description name the mode the
 * button switches to: in history it shows Input, otherwise Riwayat.
 */
@Composable
private fun RowScope.TransferStockTopBarActions(
    viewModel: TransferStockViewModel,
    state: TransferStockState
) {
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
    // Matches on the displayed text, so when two locations share a name, the first in lokasiModels
    // wins. A value that matches nothing is ignored. The view model always receives the location's
    // kode, never its name.
    state.lokasiModels.firstOrNull { (it.nama ?: it.kode) == selected }?.let {
        viewModel.onLokasiAsalChange(it.kode)
    }
}

private fun onLokasiTujuanSelected(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    selected: String
) {
    // Same name-or-kode matching as for the source location, passed on through
    // onLokasiTujuanChange.
    state.lokasiModels.firstOrNull { (it.nama ?: it.kode) == selected }?.let {
        viewModel.onLokasiTujuanChange(it.kode)
    }
}

private fun onKodeInput(viewModel: TransferStockViewModel, kode: String) {
    viewModel.onKodeChange(kode)
}

private fun handleSatuanChange(
    viewModel: TransferStockViewModel,
    satuan: String
) {
    viewModel.onSatuanChange(satuan)
}

/**
 * Overload that takes a view model directly. It only lays out a scanner button and a search
 * button, and each click sets this composable's own remembered flag. These flags are separate from
 * the showScanner and showCariBarang of the main screen.
 */
@Composable
fun TransferStockScreen(
    viewModel: TransferStockViewModel
) {
    var showScanner by remember { mutableStateOf(false) }
    var showCariBarang by remember { mutableStateOf(false) }

    // Top bar actions: open the barcode scanner or the item search
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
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

/**
 * Detail card for the item currently loaded into the form. With no item the name is blank, and
 * stock and price fall back to 0.0 before being formatted.
 */
@Composable
private fun ActiveItemDetails(state: TransferStockState) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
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
            Text(
                text = "Stok: ${(state.activeBarang?.stok ?: 0.0).formatThousandSeparator()}",
                style = MaterialTheme.typography.labelSmall
            )
        }

        Text(
            text = "Harga: ${(state.activeBarang?.harga ?: 0.0).formatThousandSeparator()}",
            style = MaterialTheme.typography.labelSmall
        )
    }
}

private fun onQtyChangeHandler(viewModel: TransferStockViewModel, qty: String) {
    viewModel.onQtyChange(qty)
}

/**
 * Trailing button of the qty field. It adds the current kode, unit and qty to the cart through
 * addItemToCart.
 */
@Composable
private fun AddItemButton(viewModel: TransferStockViewModel) {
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

// Content of the cart section: its title, the header row of column labels,
// the divider, and the list of cart items.
@Composable
private fun cartSectionContent(state: TransferStockState, onDelete: (Int) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd)
    ) {
        Text(
            text = "Daftar Barang (${state.cartItems.size})",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

        // The weights 0.3, 1, 1.8 and 0.5 plus the fixed 40 dp action column must match the rows
        // built in cartSectionItems, or the header labels drift away from their columns.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("No", Modifier.weight(0.3f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            Text("Kode", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            Text("Nama Barang", Modifier.weight(1.8f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            Text("Qty", Modifier.weight(0.5f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End)
            Text("Aksi", Modifier.width(40.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }

        HorizontalDivider()

        // The list fills the rest of the card and scrolls on its own, while the header above stays
        // in place.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            cartSectionItems(state, onDelete, this)
        }
    }
}

/**
 * Lays out the history card: title, a search box and a period dropdown that forward their changes,
 * then one StockTransferHistoryCard per entry. historyList is rendered in the order given, with no
 * filtering here.
 */
@Composable
private fun TransferStockHistoryListContent(
    historyList: List<TransferHeader>,
    historyDetails: Map<String, List<TransferLine>>,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    dateFilter: String,
    dateOptions: List<String>,
    onDateFilterChange: (String) -> Unit,
    expandedItemId: MutableState<String?>,
    onExpand: (String) -> Unit,
    onEdit: (TransferHeader) -> Unit,
    onDelete: (TransferHeader) -> Unit,
    onUndelete: (TransferHeader) -> Unit,
    onReprint: (TransferHeader) -> Unit,
    modifier: Modifier = Modifier
) {

    Surface(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(CommonUiDimens.spacingMd)
        ) {
            Text(
                text = "Riwayat Transfer",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                CommonCompactOutlinedInput(
                    value = searchQuery,
                    onValueChange = onSearchQueryChange,
                    label = "Cari NoTrx/Lokasi",
                    modifier = Modifier.weight(1f)
                )
                CommonExposedDropdown(
                    selectedValue = dateFilter,
                    label = "Periode",
                    options = dateOptions,
                    onValueChange = onDateFilterChange,
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            HorizontalDivider()
            LazyColumn(
                modifier = Modifier.fillMaxSize()
            ) {
                // Details are looked up by noTrx while expansion is tracked by id. An entry with
                // no details loaded yet gets an empty list.
                items(historyList) { header ->
                    val details = historyDetails[header.noTrx] ?: emptyList()
                    val isExpanded = expandedItemId.value == header.id
                    StockTransferHistoryCard(
                        header = header,
                        details = details,
                        isExpanded = isExpanded,
                        onExpand = { setExpandedItemId(expandedItemId, if (isExpanded) null else header.id); onExpand(header.noTrx) },
                        onReprint = { onReprint(header) },
                        onEdit = { onEdit(header) },
                        onUndelete = { onUndelete(header) },
                        onDelete = { onDelete(header) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Added after the items, so the empty message appears only when there are no
                // entries at all.
                if (historyList.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(CommonUiDimens.spacingMd),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("Belum ada riwayat transfer stock", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}

// This part lays out the scrollable body of the transfer screen: the transfer number,
// the source and destination location pickers, the code and unit inputs, the quantity,
// the remarks and the save button. It relies on these members declared elsewhere:
//   scannerTrailingContent(showScanner: MutableState<Boolean>, showCariBarang: MutableState<Boolean>)
//   selectedBarangInfo(state: TransferStockState)
//   qtyTrailingContent(viewModel: TransferStockViewModel)
//   handleLokasiAsalChange(state: TransferStockState, viewModel: TransferStockViewModel, value: String)
//   handleLokasiTujuanChange(state: TransferStockState, viewModel: TransferStockViewModel, value: String)
//   handleKodeChange(viewModel: TransferStockViewModel, value: String)
//   handleKeteranganChange(viewModel: TransferStockViewModel, value: String)
//   handleQtyChange(viewModel: TransferStockViewModel, value: String)
//   handleSatuanInput(viewModel: TransferStockViewModel, value: String)
//   kodeKeyHandler(viewModel: TransferStockViewModel, showCariBarang: MutableState<Boolean>)
//   qtyKeyHandler(viewModel: TransferStockViewModel, onBack: () -> Unit)
@Composable
private fun TransferStockScreenBody(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    focusKode: FocusRequester,
    focusSatuan: FocusRequester,
    focusQty: FocusRequester,
    onBack: () -> Unit,
    showCariBarang: MutableState<Boolean>,
    showScanner: MutableState<Boolean>
) {
    // ── Body ─────────────────────────────────────────────────────
    Column(
        modifier = Modifier
            .padding(CommonUiDimens.spacingMd)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // ── No. Trx ──────────────────────────────────────────────

        Text(
            text = "Input Transfer",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        // The transfer number is shown as text only; it is not editable here.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "No. Trx:",
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    state.noTrx,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        HorizontalDivider()

        // ── Dropdown Lokasi ──────────────────────────────────────

        run {
            // The dropdown shows the name of the location whose kode is stored in state. With a
            // blank lokasiAsal it shows the placeholder, and with a kode missing from lokasiModels
            // it shows the raw kode. For example, lokasiAsal "G01" with a model named "Gudang
            // Utama" displays that name.
            val selectedModel = state.lokasiModels.find { it.kode == state.lokasiAsal }
            val selectedValue = selectedModel?.nama ?: if (state.lokasiAsal.isBlank()) {
                "-- Pilih Lokasi Asal --"
            } else {
                state.lokasiAsal
            }
            // Options use the same name-or-kode text that onLokasiAsalSelected matches against, so
            // every option can be mapped back to a kode.
            val options = state.lokasiModels.map { it.nama ?: it.kode }

            CommonExposedDropdown(
                selectedValue = selectedValue,
                label = "Lokasi Asal",
                options = options,
                onValueChange = remember(state, viewModel) { { value -> onLokasiAsalSelected(state, viewModel, value) } },
                modifier = Modifier.fillMaxWidth()
            )
        }


        run {
            // Same display rule as the source location: the stored name, the placeholder for a
            // blank kode, or the raw kode when no model matches.
            val selectedModel = state.lokasiModels.find { it.kode == state.lokasiTujuan }
            val selectedValue = selectedModel?.nama ?: if (state.lokasiTujuan.isBlank()) {
                "-- Pilih Lokasi Tujuan --"
            } else {
                state.lokasiTujuan
            }
            val options = state.lokasiModels.map { it.nama ?: it.kode }

            CommonExposedDropdown(
                selectedValue = selectedValue,
                label = "Lokasi Tujuan",
                options = options,
                onValueChange = remember(state, viewModel) { { value -> onLokasiTujuanSelected(state, viewModel, value) } },
                modifier = Modifier.fillMaxWidth()
            )
        }

        HorizontalDivider()

        // ── Input Kode Barang ─────────────────────────────────────
        CommonCompactOutlinedInput(
            value = state.kodeInput,
            onValueChange = remember(viewModel) { { value -> onKodeInput(viewModel, value) } },
            label = "Kode Barang (F5)",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusKode)
                .onPreviewKeyEvent(remember(viewModel) { ShowCariBarangKeyHandler(viewModel, showCariBarang) }),
            trailingIcon = {
                scannerTrailingContent(showScanner, showCariBarang)
            }
        )

        // ── Dropdown Satuan ──────────────────────────────────────
        // Satuan diambil dari listMultiPrice; jika kosong, dari activeBarang.satuan
        val allSatuan = if (state.listMultiPrice.isNotEmpty()) {
            // A price entry with a null satuan becomes an empty option. Without multi-price
            // entries the list is the item's base unit: satuan PCS gives ["PCS"], and a blank or
            // missing satuan gives ["--"].
            state.listMultiPrice.map { it.satuan ?: "" }
        } else {
            // Fallback: gunakan satuan dari activeBarang
            val fallback = state.activeBarang?.satuan ?: ""
            listOf(fallback).filter { it.isNotBlank() }.ifEmpty { listOf("--") }
        }
        CommonExposedDropdown(
            selectedValue = if (state.selectedSatuan.isBlank()) (state.activeBarang?.satuan ?: "-- Pilih Satuan --") else state.selectedSatuan,
            label = "Satuan",
            options = allSatuan,
            onValueChange = remember(viewModel) { { newSatuan -> handleSatuanChange(viewModel, newSatuan) } },
            onOptionSelected = remember(viewModel, state) { {
                // Commits the selectedSatuan from the view model's current state. It is read when
                // the lambda runs, so it is the latest selection and not the one from when it was built.
                viewModel.onSatuanChange(viewModel.state.selectedSatuan)
                // After the unit is committed, the view model is asked to move focus to the
                // quantity field, so the user can type the amount next.
                viewModel.focusQty()
            } },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusSatuan)
        )

        // Konversi ref: tampil hanya jika ada >1 opsi satuan dan konversi ≠ 1
        if (state.listMultiPrice.size > 1) {
            // Example: entries BOX with qty 12 and PCS with qty 1, selectedSatuan BOX and base
            // satuan PCS show "Konversi: 1 BOX = 12 PCS". Selecting PCS hides the line because its
            // qty is 1.0.
            val mpSelected = state.listMultiPrice.find { it.satuan == state.selectedSatuan }
            if (mpSelected != null && mpSelected.qty != null && mpSelected.qty != 1.0) {
                Text(
                    text = "Konversi: 1 ${state.selectedSatuan} = ${mpSelected.qty.formatThousandSeparator()} ${state.activeBarang?.satuan ?: ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // ── Detail Barang ─────────────────────────────────────────
        if (state.activeBarang != null) {
            // Shown only while an item is loaded, with a translucent primary-container background.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
            ) {
                ActiveItemDetails(state)
            }
        }

        // ── Qty ───────────────────────────────────────────────────
        CommonCompactOutlinedInput(
            value = state.qtyInput,
            onValueChange = remember(viewModel) { { value -> onQtyChangeHandler(viewModel, value) } },
            label = "Qty",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusQty)
                .onPreviewKeyEvent(remember(viewModel, onBack) { QtyKeyHandler(viewModel, onBack) }),
            textAlign = TextAlign.End,
            trailingIcon = { AddItemButton(viewModel) }
        )

        HorizontalDivider()

        // ── Keterangan ────────────────────────────────────────────
        CommonCompactOutlinedInput(
            value = state.keterangan,
            onValueChange = remember(viewModel) { { value -> onKeteranganChangeHandler(viewModel, value) } },
            label = "Keterangan (opsional)",
            modifier = Modifier.fillMaxWidth()
        )

        // ── Tombol SIMPAN ─────────────────────────────────────────
        CommonCompactButton(
            text       = "SIMPAN TRANSFER",
            onClick    = remember(viewModel) { { viewModel.saveTransfer() } },
            modifier   = Modifier.fillMaxWidth(),
            icon       = Icons.Default.Save,
            isLoading  = state.isSaving,
            enabled    = state.cartItems.isNotEmpty() && !state.isSaving
        )
    }
}

/** The history rows are the saved transfer heads, their details the saved lines. */
typealias TransferHeader = TransferStockHeadModel
typealias TransferLine = TransferStockDetailModel

@Composable
private fun snackbarContent(state: TransferStockState, data: SnackbarData) {
    CustomToastSnackbar(data, state.toastLevel)
}

/** A scanned code goes in as the item kode; the scanner closes. */
private fun scannerResult(viewModel: TransferStockViewModel, showScanner: MutableState<Boolean>, code: String) {
    // The scanner is hidden before the code is passed on, so a second scan cannot arrive while the
    // first result is being handled.
    showScanner.value = false
    viewModel.onScannerResult(code)
}

/** The item search of the source location; a picked item is looked up and the search closes. */
@Composable
private fun cariBarangContent(
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    showCariBarang: MutableState<Boolean>,
    scope: ColumnScope
) {
    // The search is limited to the source location through currentLokasi. Picking an item closes
    // the sheet first and then hands the item to onBarangSelectedFromModal.
    CariBarang(
        currentLokasi = state.lokasiAsal,
        onClose = { setShowCariBarang(showCariBarang, false) },
        onItemClick = { barang ->
            setShowCariBarang(showCariBarang, false)
            viewModel.onBarangSelectedFromModal(barang)
        }
    )
}

/** The cart rows under the header of [cartSectionContent]; the delete button asks first. */
private fun cartSectionItems(state: TransferStockState, onDelete: (Int) -> Unit, scope: LazyListScope) {
    // Rows are numbered from 1 on screen, but onDelete receives the zero-based index of the item
    // in cartItems.
    scope.itemsIndexed(state.cartItems) { index, detail ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Example for the Qty cell: qty 24 with konversi 12 and satuan2 BOX shows 24 (2 BOX),
            // while qty 24 with konversi 1 shows just 24.
            Text((index + 1).toString(), Modifier.weight(0.3f), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            Text(detail.kodeBarang ?: "", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(detail.namaBarang ?: "", Modifier.weight(1.8f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // qty is in base units; a line entered in a larger unit shows that unit and its count.
            Text(
                (detail.qty ?: 0.0).formatThousandSeparator() +
                    if (detail.konversi != 1.0) " (${((detail.qty ?: 0.0) / detail.konversi).formatThousandSeparator()} ${detail.satuan2 ?: ""})" else "",
                Modifier.weight(0.5f), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End
            )
            IconButton(onClick = { onDelete(index) }, modifier = Modifier.width(40.dp)) {
                Icon(Icons.Default.Delete, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error)
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    }
    // The placeholder row is added only when the cart has no items.
    if (state.cartItems.isEmpty()) {
        scope.item {
            Text("Tidak ada barang", modifier = Modifier.padding(CommonUiDimens.spacingMd), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * One saved transfer: number, date, route and totals, with reprint, edit and delete (or restore
 * for a deleted one); expanded it lists its lines.
 */
@Composable
private fun StockTransferHistoryCard(
    header: TransferHeader,
    details: List<TransferLine>,
    isExpanded: Boolean,
    onExpand: () -> Unit,
    onReprint: () -> Unit,
    onEdit: () -> Unit,
    onUndelete: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A deleted transfer is drawn at half opacity with its number struck through. Its actions
    // change from edit and delete to restore.
    Column(modifier.alpha(if (header.isDeleted) 0.5f else 1f)) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onExpand).padding(vertical = CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    header.noTrx, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                    textDecoration = if (header.isDeleted) TextDecoration.LineThrough else null
                )
                // A missing location prints "?", so the route line always keeps its arrow form.
                Text("${header.lokasiAsal ?: "?"} → ${header.lokasiTujuan ?: "?"}", style = MaterialTheme.typography.bodySmall)
                // The date goes through formatDateTimeString, and a remark is appended after a
                // middle dot. For example, remark "retur" adds " · retur" after the formatted
                // date.
                Text(
                    formatDateTimeString(header.tanggal ?: "") + (header.keterangan?.let { " · $it" } ?: ""),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("${header.jumlahItem} item", style = MaterialTheme.typography.bodySmall)
                Text("Qty ${header.totalBarang.formatThousandSeparator()}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            }
            // The eye button calls the same onExpand as tapping the row, so both toggle the
            // details in the same way.
            IconButton(onClick = onExpand) {
                Icon(if (isExpanded) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = "Detail", tint = MaterialTheme.colorScheme.primary)
            }
            IconButton(onClick = onReprint) { Icon(Icons.Default.Print, contentDescription = "Cetak ulang") }
            if (header.isDeleted) {
                IconButton(onClick = onUndelete) { Icon(Icons.Default.Restore, contentDescription = "Pulihkan", tint = MaterialTheme.colorScheme.primary) }
            } else {
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Edit") }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error) }
            }
        }
        if (isExpanded) {
            Column(Modifier.fillMaxWidth().padding(start = CommonUiDimens.spacingMd, bottom = CommonUiDimens.spacingSm)) {
                // Memuat... appears whenever the details list for this noTrx is empty, whatever
                // the reason.
                if (details.isEmpty()) {
                    Text("Memuat...", style = MaterialTheme.typography.labelSmall)
                }
                details.forEach { d ->
                    Row(Modifier.fillMaxWidth()) {
                        Text(d.kodeBarang ?: "", Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                        Text(d.namaBarang ?: "", Modifier.weight(2f), style = MaterialTheme.typography.labelSmall)
                        // History lines show their qty together with d.satuan, unlike the cart,
                        // which shows the base quantity and satuan2.
                        Text("${(d.qty ?: 0.0).formatThousandSeparator()} ${d.satuan ?: ""}", Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.End)
                    }
                }
            }
        }
        HorizontalDivider()
    }
}

@Composable
private fun transferStockScannerIcon() {
    Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan Barcode")
}

@Composable
private fun transferStockCariBarangIcon() {
    Icon(Icons.Default.Search, contentDescription = "Cari Barang (F5)")
}

/** The scanner and item search buttons at the end of the kode field. */
@Composable
private fun scannerTrailingContent(showScanner: MutableState<Boolean>, showCariBarang: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // These buttons only set the shared flags. The scanner dialog and search sheet themselves
        // are composed at the root of TransferStockScreen.
        IconButton(onClick = { setShowScanner(showScanner, true) }) { transferStockScannerIcon() }
        IconButton(onClick = { setShowCariBarang(showCariBarang, true) }) { transferStockCariBarangIcon() }
    }
}
