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

@Composable
fun TransferStockScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    // The view model is rebuilt only when repositorySwitcher changes. A different sessionManager
    // alone keeps the old instance.
    val viewModel: TransferStockViewModel = remember(repositorySwitcher) {
        TransferStockViewModel(repositorySwitcher, sessionManager)
    }
    val state = viewModel.state
    val isWideScreen by AppState.isWideScreenState()

    val snackbarHostState = remember { SnackbarHostState() }
    val showCariBarang = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val focusKode = remember { FocusRequester() }
    val focusQty = remember { FocusRequester() }
    val focusSatuan = remember { FocusRequester() }
    val mainFocus = remember { FocusRequester() }

    // When the screen leaves composition, the POS state is saved before cancel() runs; keep this
    // order so cancel() cannot clear anything before it is saved.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.savePosStateOnNav()
            viewModel.cancel()
        }
    }

    // Runs again whenever the target changes. The 100 ms delay lets the target field attach before
    // focus is requested, because requestFocus throws on a requester that is not attached.
    // resetFocus is called even if focusing fails, so a stale target is not retried.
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

    // Initial focus goes to the code field. This 200 ms delay is longer than the 100 ms used for
    // target requests, and failure is ignored the same way.
    LaunchedEffect(Unit) {
        delay(200.milliseconds)
        try { focusKode.requestFocus() } catch (e: Exception) { }
    }

    // showSnackbar suspends until the snackbar is dismissed, so consumeToast runs only after it. A
    // new message restarts the effect and cancels the old snackbar before its consumeToast is
    // reached.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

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
                actions = { topBarActions(viewModel, state, this) }
            )

            if (state.showHistory) {
                TransferStockHistoryList(
                    transactions = state.historyList,
                    expandedIds = state.historyDetails,
                    searchQuery = state.historySearchQuery,
                    onSearchQueryChange = viewModel::onHistorySearchQueryChange,
                    dateFilter = state.historyDateFilter,
                    onFilterChange = viewModel::onHistoryDateFilterChange,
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
                    // On wide screens the form and the cart split the row 0.4 / 0.6. On narrow
                    // screens the form takes the full row and the cart is not shown.
                    CommonSurfaceCard(
                        modifier = Modifier.weight(if (isWideScreen) 0.4f else 1f).wrapContentHeight(),
                        content = {
                            transferCardContent(state, viewModel, focusKode, focusSatuan, focusQty, onBack, showCariBarang, showScanner)
                        }
                    )

                    if (isWideScreen) {
                        CartSection(
                            state = state,
                            onDelete = { viewModel.deleteCartItem(it) },
                            modifier = Modifier.weight(0.6f).fillMaxHeight(),

                        )
                    }
                }
            }
        }

        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = CommonUiDimens.spacingMd),
            snackbar = { data -> snackbarContent(state, data) }
        )

        if (state.showConfirmDelete) {
            // onDismiss does nothing, so the dialog closes only through HAPUS or Batal.
            CommonDialog(title = "Hapus Barang", message = "Yakin ingin menghapus barang dari daftar?", onConfirm = { viewModel.executeDelete() }, onDismiss = {}, onCancel = { viewModel.cancelDelete() }, confirmText = "HAPUS", cancelText = "Batal")
        }
        if (state.showConfirmDeleteHistory) {
            // If no history target is set, the message shows an empty transaction number.
            CommonDialog(title = "Hapus Transaksi", message = "Yakin ingin menghapus transaksi ${state.deleteHistoryTarget?.noTrx ?: ""}?", onConfirm = { viewModel.executeDeleteHistory() }, onDismiss = {}, onCancel = { viewModel.cancelDeleteHistory() }, confirmText = "HAPUS", cancelText = "Batal")
        }
        if (state.showSuccessModal) {
            // TRANSFER LAGI starts a new transaction; TUTUP leaves the screen through onBack.
            CommonDialog(title = "Transfer Berhasil", message = "No. Trx: ${state.noTrx}\n${state.cartItems.size} item ditransfer dari ${state.lokasiAsal} ke ${state.lokasiTujuan}", onConfirm = { viewModel.newTransaction() }, onDismiss = onBack, onCancel = {}, confirmText = "TRANSFER LAGI", dismissText = "TUTUP")
        }
        if (showScanner.value) {
            ScannerDialog(onDismiss = { showScanner.value = false }, onScan = { code -> scannerResult(viewModel, showScanner, code) })
        }

        if (showCariBarang.value) {
            // The item search sheet is centred at 60% width on wide screens and 90% otherwise.
            val dialogWidth = if (isWideScreen) 0.6f else 0.9f
            CommonResponsiveSheet(show = true, onDismiss = { showCariBarang.value = false }, sheetState = sheetState, isWideScreen = isWideScreen, widthFraction = dialogWidth) {
                cariBarangContent(state, viewModel, showCariBarang, this)
            }
        }
    }
}
