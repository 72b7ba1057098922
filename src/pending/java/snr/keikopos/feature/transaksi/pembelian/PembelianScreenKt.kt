package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.BarcodeLabelPrintDialog
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.util.BackHandler
import kotlin.time.Duration.Companion.milliseconds

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class,
    ExperimentalComposeUiApi::class
)
@Composable
fun PembelianScreen(onBack: () -> Unit) {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // The view model is rebuilt only when the repository switcher changes; a new session manager
    // alone keeps the old instance, and a rebuild drops all cart and form state.
    val viewModel = remember(rs) { PembelianViewModel(rs, sm) }
    val state = viewModel.state
    val isWideScreen by AppState.isWideScreenState()

    // Back navigation handling
    BackHandler(enabled = true) {
        // Same rule as the Escape shortcut, so system back and Esc behave alike.
        if (state.showList) {
            // Jika di mode history, kembali ke mode entry
            viewModel.toggleView()
        } else {
            // Jika di mode entry, kembali ke menu utama
            onBack()
        }
    }

    // Main Focus
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val mainFocus = remember { FocusRequester() }
    val barcodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    val hppFocus = remember { FocusRequester() }
    val discFocus = remember { FocusRequester() }
    val bayarFocus = remember { FocusRequester() }
    val nonTunaiFocus = remember { FocusRequester() }
    val jatuhTempoFocus = remember { FocusRequester() }
    val hargaJualFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }

    // == MODALS VISIBILITY ==
    var showCalcHarga by remember { mutableStateOf(false) }
    var showCalcPpn by remember { mutableStateOf(false) }

    var showPaymentSheet by remember { mutableStateOf(false) }
    var scannerVisible by remember { mutableStateOf(false) }
    var showBarcodeDialog by remember { mutableStateOf(false) }
    // Shared by all sheets on this screen. Partial expansion is skipped so sheets open fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Focus management untuk modal price update
    LaunchedEffect(state.showPriceUpdateModal) {
        if (state.showPriceUpdateModal) {
            // Wait briefly so the sheet can compose the harga jual field before its requester is
            // used.
            delay(100.milliseconds)
            if (AppState.isHardwareKeyboardAvailable())
                hargaJualFocus.requestFocus()
        }
    }

    // Focus management untuk focus requester target
    LaunchedEffect(state.focusRequesterTarget) {
        // Focus moves only with a hardware keyboard, so touch-only devices do not get a field
        // focused on every target change.
        if (AppState.isHardwareKeyboardAvailable())
            when (state.focusRequesterTarget) {
                PembelianState.FocusTarget.Barcode -> barcodeFocus.requestFocus()
                PembelianState.FocusTarget.Qty -> qtyFocus.requestFocus()
                PembelianState.FocusTarget.HPP -> hppFocus.requestFocus()
                PembelianState.FocusTarget.DiscAkhir -> discFocus.requestFocus()
                PembelianState.FocusTarget.Tunai -> bayarFocus.requestFocus()
                PembelianState.FocusTarget.NonTunai -> nonTunaiFocus.requestFocus()
                PembelianState.FocusTarget.JatuhTempo -> jatuhTempoFocus.requestFocus()
                PembelianState.FocusTarget.HargaJual -> hargaJualFocus.requestFocus()
                PembelianState.FocusTarget.Satuan -> satuanFocus.requestFocus()
                else -> Unit
            }
        // Reset the target after handling it, so asking for the same field again later changes the
        // key and reruns this effect. None and null are skipped so the effect does not call reset
        // again after its own reset. The reset happens even without a hardware keyboard.
        if (state.focusRequesterTarget != PembelianState.FocusTarget.None && state.focusRequesterTarget != null) {
            viewModel.resetFocus()
        }
    }

    // ==========================================
    // KEYBOARD SHORTCUTS SETUP
    // ==========================================
    val onKeyEvent: (KeyEvent) -> Boolean = { keyEvent ->
        if (keyEvent.type == KeyEventType.KeyDown) {
            // Every shortcut except Ctrl+H and Ctrl+P returns true even when it does nothing in
            // history mode, so the key is consumed there. Ctrl+H and Ctrl+P return false in
            // history mode so the event can reach other handlers. Plain H or P without Ctrl falls
            // through to false, so typing them into fields still works.
            when {
                // ESC: Universal back - works in both modes
                keyEvent.key == Key.Escape -> {
                    if (state.showList) {
                        // Jika di mode history, kembali ke mode entry
                        viewModel.toggleView()
                    } else {
                        // Jika di mode entry, kembali ke menu utama
                        onBack()
                    }
                    true
                }

                // INSERT: Kembali dari mode history ke mode entry
                keyEvent.key == Key.Insert -> {
                    // Hanya berpindah jika sedang di mode history
                    if (state.showList) {
                        viewModel.toggleView()
                    }
                    // Consumed even in entry mode, where it does nothing.
                    true
                }

                // Shortcuts hanya aktif jika TIDAK di mode history
                keyEvent.key == Key.F5 -> {
                    if (!state.showList) {
                        // Keyboard F5: Open Find Barang Modal
                        openFindBarang(viewModel)
                    }
                    true
                }

                keyEvent.key == Key.F4 -> {
                    if (!state.showList) {
                        // Keyboard F4: Open Find Supplier Modal
                        openFindSupplier(viewModel)
                    }
                    true
                }

                // F11: Open/focus payment section (location depends on screen size)
                keyEvent.key == Key.F11 -> {
                    if (!state.showList) {
                        // On wide screens the payment fields are part of the main layout, so focus
                        // moves to them. Narrow screens open the payment sheet instead.
                        if (isWideScreen) {
                            viewModel.updateFocusTarget(PembelianState.FocusTarget.DiscAkhir)
                        } else {
                            showPaymentSheet = true
                        }
                    }
                    true
                }

                keyEvent.key == Key.F12 -> {
                    if (!state.showList) {
                        if (isWideScreen) {
                            viewModel.updateFocusTarget(PembelianState.FocusTarget.Tunai)
                        } else {
                            showPaymentSheet = true
                        }
                    }
                    true
                }

                // Ctrl + H: Open Calculator Harga (HPP & Satuan)
                keyEvent.isCtrlPressed && keyEvent.key == Key.H -> {
                    if (!state.showList) {
                        // Keyboard Ctrl+H: Open Calculator Harga/HPP & Satuan
                        showCalcHarga = true
                        true
                    } else false
                }

                // Ctrl + P: Open Calculator PPN
                keyEvent.isCtrlPressed && keyEvent.key == Key.P -> {
                    if (!state.showList) {
                        showCalcPpn = true
                        true
                    } else false
                }

                else -> false
            }
        } else false
    }

    // Show snackbar when toast message is available and clear it after showing
    LaunchedEffect(state.toastMessage) {
        // Consumed only after the snackbar is dismissed, so the next message, even with the same
        // text, changes the key again.
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

    // Close modal when transaction is completed
    LaunchedEffect(state.isSaving) {
        // Closes the payment sheet only after saving finishes and the cart is empty. A failed save
        // leaves items in the cart, so the sheet stays open. At first composition this also runs
        // and only sets an already false flag.
        if (!state.isSaving && state.cartItems.isEmpty()) {
            showPaymentSheet = false
        }
    }

    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    // Copied into local state for the snackbar host, which reads toastLevel rather than the view
    // model state.
    LaunchedEffect(state.toastLevel) {
        toastLevel = state.toastLevel
    }

    LaunchedEffect(state.showList) {
        // Same delay in both directions, giving the new layout time to compose before its
        // requester is focused.
        if (!state.showList) {
            // Saat pindah ke entry mode, pastikan barcode focus
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        } else {
            // Saat pindah ke history mode (jika ada), pastikan mainFocus focus
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        }
    }

    // ============================
    // MODAL BOTTOM SHEET (Mobile)
    // ============================
    if (showPaymentSheet) {
        CommonManagedModalBottomSheet(
            show = true,
            onDismiss = { showPaymentSheet = false },
            sheetState = sheetState, // Menggunakan sheetState yang sudah dideklarasi
            content = {
                paymentSheetContent(
                    state,
                    viewModel,
                    discFocus,
                    bayarFocus,
                    nonTunaiFocus,
                    jatuhTempoFocus,
                    this
                )
            }
        )
    }

    // History Mode khusus mobile dengan modal bottom sheet
    // HISTORY MODE MOBILE MODAL OVERLAY
    if (!isWideScreen && state.showList) {
        // On narrow screens history is shown as an overlay sheet, and dismissing it returns to
        // entry mode.
        PembelianHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = {
                viewModel.toggleView()
            }
        )
    }

    Scaffold(
        topBar = {
            topBarContent(
                state,
                viewModel,
                onBack,
                isWideScreen
            )
        },
        bottomBar = {
            bottomBarContent(
                state,
                isWideScreen,
                { showPaymentSheet = true }
            )
        },
        snackbarHost = { snackbarContent(snackbarHostState, toastLevel) },
        containerColor = Color.Transparent
    ) { paddingValues ->
        mainContent(
            mainFocus = mainFocus,
            onKeyEvent = onKeyEvent,
            state = state,
            viewModel = viewModel,
            scope = scope,
            barcodeFocus = barcodeFocus,
            qtyFocus = qtyFocus,
            hppFocus = hppFocus,
            satuanFocus = satuanFocus,
            discFocus = discFocus,
            bayarFocus = bayarFocus,
            nonTunaiFocus = nonTunaiFocus,
            jatuhTempoFocus = jatuhTempoFocus,
            isWideScreen = isWideScreen,
            showCalcHarga = { showCalcHarga = it },
            showCalcPpn = { showCalcPpn = it },
            showScanner = { scannerVisible = it },
            paddingValues = paddingValues
        )
    }

    // ============================
    // CALCULATOR HARGA (HPP & Satuan) - Modal
    // ============================
    if (showCalcHarga) {
        CommonResponsiveSheet(
            show = true,
            onDismiss = { showCalcHarga = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen,
            widthFraction = 0.4f,
            content = {
                calcHargaContent(viewModel, { showCalcHarga = it }, this)
            }
        )
    }

    // ============================
    // CALCULATOR PPN - Modal
    // ============================
    if (showCalcPpn) {
        CommonResponsiveSheet(
            show = true,
            onDismiss = { showCalcPpn = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen,
            widthFraction = 0.4f,
            content = {
                calcPpnContent(viewModel, { showCalcPpn = it }, this)
            }
        )
    }

    // ============================
    // PRICE UPDATE MODAL (Bottom Sheet)
    // ============================
    if (state.showPriceUpdateModal && state.selectedBarang != null) {
        // State untuk add form multi price
        // Inisialisasi state mainHargaJual dengan nilai default

        // 1. Inisialisasi field hanya saat pertama kali modal muncul
        val mainHargaJual = remember {
            // Computed once while the modal block stays composed. When the block leaves
            // composition the state is dropped, so reopening the modal reads newHargaJual again.
            // 0.0 gives an empty field, 15000.0 gives "15000", and 12.5 stays "12.5".
            mutableStateOf(
                if (state.newHargaJual == 0.0) ""
                else if (state.newHargaJual == state.newHargaJual.toLong().toDouble())
                    state.newHargaJual.toLong().toString()
                else state.newHargaJual.toString()
            )
        }

        // 2. State list lokal untuk editing (Snapshot agar reaktif)
        val multiPriceList = remember { mutableStateListOf<BarangMultiPriceModel>() }

        // 3. FocusRequester untuk Multi-Harga
        val focusRequesters = remember(state.listMultiPrice.size) {
            // One requester per multi-price row. The list is rebuilt when the row count changes,
            // so indexes always match listMultiPrice.
            List(state.listMultiPrice.size) { FocusRequester() }
        }

        // Inisialisasi list lokal hanya sekali
        val isInitialized = remember { mutableStateOf(false) }
        // The items are copied into a local list so edits in the sheet do not touch the objects
        // held in state until they are saved. The flag is cleared on dismiss so the next opening
        // loads fresh values.
        if (!isInitialized.value) {
            multiPriceList.clear()
            multiPriceList.addAll(state.listMultiPrice.map { it.copy() })
            isInitialized.value = true
        }

        CommonResponsiveSheet(
            show = true,
            onDismiss = {
                closePriceUpdateModal(viewModel)
                isInitialized.value = false
            },
            sheetState = sheetState,
            isWideScreen = isWideScreen,
            widthFraction = 0.4f,
            content = {
                priceUpdateContent(
                    viewModel = viewModel,
                    isInitialized = isInitialized,
                    state = state,
                    multiPriceList = multiPriceList,
                    mainHargaJual = mainHargaJual,
                    hargaJualFocus = hargaJualFocus,
                    multiFocusRequesters = focusRequesters,
                    scope = this
                )
            }
        )
    }

    // ============================
    // NEW MODAL COMPONENTS
    // ============================

    // 1. Find Barang Modal
    FindBarangModal(
        isVisible = state.showFindBarangModal,
        lokasi = state.selectedLokasi,
        onDismiss = { closeFindBarang(viewModel) },
        onSelect = { barang -> selectFindBarang(viewModel, barang) }
    )

    // 2. Find Supplier Modal
    FindSupplierModal(
        isVisible = state.showFindSupplierModal,
        onDismiss = { closeFindSupplier(viewModel) },
        onSelect = { supplier -> selectFindSupplier(viewModel, supplier) }
    )

    // 3. Add Barang Modal
    AddBarangModal(
        isVisible = state.showAddBarangModal,
        onDismiss = { closeAddBarang(viewModel) },
        onSave = { newBarang -> selectAddBarang(viewModel, newBarang) },
        prefilledKodeBarang = state.pendingAddBarangKode
    )

    // 4. Edit Item Modal
    EditPembelianItemModal(
        isVisible = state.isEditItemVisible(),
        item = state.cartItems.getOrNull(state.editItemIndex),
        qtyInput = state.editQtyInput,
        hppInput = state.editHPPInput,
        discInput = state.editDiscountInput,
        satuanInput = state.editSatuanInput,
        lokasiInput = state.editLokasiInput,
        satuanOptions =
            state.selectedBarang?.satuan?.let { listOf(it) }.orEmpty() +
            state.listMultiPrice.map { it.satuan ?: "" }.filter { it.isNotBlank() },
        lokasiOptions = state.listLokasi.map { it.kode },
        onQtyChange = viewModel::onEditQtyChange,
        onHPPChange = viewModel::onEditHPPChange,
        onDiscChange = viewModel::onEditDiscountChange,
        onSatuanChange = viewModel::onEditSatuanChange,
        onLokasiChange = viewModel::onEditLokasiChange,
        onSave = viewModel::saveEditItem,
        onDismiss = viewModel::closeEditItem,
    )



    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth,
    )

    // Barcode label printing
    LaunchedEffect(state.showBarcodeAfterSave) {
        // Show snackbar
        if (state.showBarcodeAfterSave && state.lastSavedItems.isNotEmpty()) {
            // Both jobs run in the screen scope rather than this effect, so they keep running if
            // showBarcodeAfterSave flips and the effect restarts. They are launched separately
            // because showSnackbar suspends until the snackbar is dismissed, and the reset must
            // not wait for that.
            scope.launch {
                pembelianBarcodeSnackbar(snackbarHostState, { showBarcodeDialog = true })
            }
            scope.launch {
                pembelianBarcodeReset({ viewModel.dismissBarcodePrompt() })
            }
        }
    }

    // Barcode label dialog
    val barcodeItems = remember(state.lastSavedItems) {
        // One label entry per product code, keeping the first occurrence. For saved lines A, B, A
        // this gives A, B, so itemCount is 2.
        state.lastSavedItems.distinctBy {
            it.kodeBarang
        }
    }
    BarcodeLabelPrintDialog(
        isOpen = showBarcodeDialog,
        onDismiss = { showBarcodeDialog = false },
        onPrint = { printAll, labelSize ->
            printBarcodeLabels(scope, barcodeItems, snackbarHostState, rs, printAll, labelSize)
        },
        itemCount = barcodeItems.size,
        isMobile = isWideScreen,
    )

    // Scanner dialog
    if (scannerVisible) {
        ScannerDialog(
            onDismiss = { scannerVisible = false },
            onScan = { code -> onScanResult(viewModel, { scannerVisible = it }, code) }
        )
    }
}
