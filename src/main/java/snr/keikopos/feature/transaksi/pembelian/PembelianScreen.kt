/*
 * Runs the purchase entry screen: a view model created from the repository switcher and session
 * manager holds all data, and this screen reads `viewModel.state`, draws the entry form or the
 * history, and sends each user action back as a view-model call. Focus is state-driven: the view
 * model sets a focus target, an effect here requests the matching `FocusRequester` and then calls
 * `resetFocus`. Local flags for the calculators, payment sheet, scanner and barcode dialog live as
 * delegated locals and reach the slot composables through `stateOf` adapters. Keyboard shortcuts
 * are caught by `onPreviewKeyEvent` on the root box. After a save, a snackbar prompt can open
 * label printing for the distinct saved items.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.CalculatorHargaScreen
import snr.keikopos.feature.shared.CalculatorPPNScreen
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.formatNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.BarcodeLabelPrintDialog
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BarangBarcodeItemModel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.BackHandler

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalComposeUiApi::class
)
@Composable
fun PembelianScreen(onBack: () -> Unit) {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // Keyed on `rs` only, so a different repository switcher gives a fresh view model with fresh
    // state, while a changed session manager alone keeps the existing one.
    val viewModel = remember(rs) { PembelianViewModel(rs, sm) }
    val state = viewModel.state
    // Delegated read, so a change in screen width recomposes this screen and switches between the
    // landscape and portrait layouts below.
    val isWideScreen by AppState.isWideScreenState()

    // Back navigation handling
    BackHandler(enabled = true) {
        // Same rule as the Escape shortcut: from history, back returns to the entry form; only
        // from the entry form does it leave the screen.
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
    // Attached to the root box in `mainContent`. It is focused in history mode so that the preview
    // key handler on that box still receives key events when no text field has focus.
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
    // Shared by the payment sheet, both calculators and the price-update sheet. With
    // `skipPartiallyExpanded`, each of them opens fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Focus management untuk modal price update
    LaunchedEffect(state.showPriceUpdateModal) {
        if (state.showPriceUpdateModal) {
            // The short delay gives the sheet a frame to compose its fields, so `hargaJualFocus`
            // is attached to a field before focus is requested.
            delay(100.milliseconds)
            // Focus moves only when a hardware keyboard is present. On touch-only devices the
            // sheet opens with no field focused.
            if (AppState.isHardwareKeyboardAvailable())
                hargaJualFocus.requestFocus()
        }
    }

    // Focus management untuk focus requester target
    LaunchedEffect(state.focusRequesterTarget) {
        // The focus move needs a hardware keyboard, but the reset below does not, so the target is
        // cleared on every device.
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
        // Clearing the target lets the same target set again later count as a change of key and
        // rerun this effect. For example, if the view model set `Qty` twice in a row without the
        // reset, the second set would leave the key unchanged and focus would not move.
        if (state.focusRequesterTarget != PembelianState.FocusTarget.None && state.focusRequesterTarget != null) {
            viewModel.resetFocus()
        }
    }

    // ==========================================
    // KEYBOARD SHORTCUTS SETUP
    // ==========================================
    val onKeyEvent: (KeyEvent) -> Boolean = { keyEvent ->
        if (keyEvent.type == KeyEventType.KeyDown) {
            // Returning true consumes the key, so the focused field never sees it. Escape, Insert
            // and F4, F5, F11 and F12 are consumed in both modes even when they do nothing. Ctrl+H
            // and Ctrl+P return false in history mode and pass the key on.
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
                    // Consumed in both modes, so a focused field never also handles Escape.
                    true
                }

                // INSERT: Kembali dari mode history ke mode entry
                keyEvent.key == Key.Insert -> {
                    // Hanya berpindah jika sedang di mode history
                    if (state.showList) {
                        // In entry mode Insert is still consumed but does nothing.
                        viewModel.toggleView()
                    }
                    true
                }

                // Shortcuts hanya aktif jika TIDAK di mode history
                keyEvent.key == Key.F5 -> {
                    if (!state.showList) {
                        // Keyboard F5: Open Find Barang Modal
                        viewModel.openFindBarang()
                    }
                    true
                }

                keyEvent.key == Key.F4 -> {
                    if (!state.showList) {
                        // Keyboard F4: Open Find Supplier Modal
                        viewModel.openFindSupplier()
                    }
                    true
                }

                // F11: Open/focus payment section (location depends on screen size)
                keyEvent.key == Key.F11 -> {
                    if (!state.showList) {
                        if (isWideScreen) {
                            // On a wide screen the payment panel is already on screen, so F11 and
                            // F12 only move focus to different fields in it. On a narrow screen
                            // both keys open the same payment sheet.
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
        // `showSnackbar` suspends until the snackbar goes away, so `consumeToast` runs only after
        // the message has been shown. If the message changes before then, the effect restarts and
        // the older call to `consumeToast` never runs.
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

    // Close modal when transaction is completed
    LaunchedEffect(state.isSaving) {
        // Ending a save with an empty cart is treated as a finished transaction and closes the
        // payment sheet. A save that ends with items still in the cart leaves the sheet open.
        if (!state.isSaving && state.cartItems.isEmpty()) {
            showPaymentSheet = false
        }
    }

    // The snackbar host reads this local copy. The effect below refreshes it after each change of
    // `state.toastLevel`.
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    LaunchedEffect(state.toastLevel) {
        toastLevel = state.toastLevel
    }

    LaunchedEffect(state.showList) {
        // This also runs on first composition, so the screen opens with the barcode field focused
        // when a hardware keyboard is present. The 300 ms delay lets the newly shown layout
        // compose before focus is requested.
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
        // Only used on narrow screens. The wide layout shows the payment fields inline, and
        // F11/F12 open this sheet only when `isWideScreen` is false.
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
        // On narrow screens history is an overlay sheet over the entry form. Dismissing it toggles
        // back to entry mode, the same way Escape and back do.
        PembelianHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = {
                viewModel.toggleView()
            }
        )
    }

    // The top bar, bottom bar and snackbar slots go through small adapters that wrap plain values
    // in state holders for the composables that expect them.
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
        // Both calculator sheets write their result into HPP and quantity through
        // `HargaCalcSection` and `PpnCalcSection`. They close by writing false through the holder
        // given to them.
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
            // Remembered without a key, so the text is fixed when the modal first appears. Hiding
            // the modal drops this block from composition, and the next opening reads
            // `newHargaJual` again. For example, 12500.0 becomes "12500", 12500.5 goes through
            // `formatInputNumber`, and 0.0 gives an empty field.
            mutableStateOf(
                if (state.newHargaJual == 0.0) ""
                else if (state.newHargaJual == state.newHargaJual.toLong().toDouble())
                    state.newHargaJual.toLong().toString()
                else formatInputNumber(state.newHargaJual)
            )
        }

        // 2. State list lokal untuk editing (Snapshot agar reaktif)
        val multiPriceList = remember { mutableStateListOf<BarangMultiPriceModel>() }

        // 3. FocusRequester untuk Multi-Harga
        val focusRequesters = remember(state.listMultiPrice.size) {
            // Sized from the state list, while the rows come from the local copy. Both start from
            // the same list, so row `idx` uses requester `idx`.
            List(state.listMultiPrice.size) { FocusRequester() }
        }

        // Inisialisasi list lokal hanya sekali
        val isInitialized = remember { mutableStateOf(false) }
        // Copies `listMultiPrice` into the local list once per opening. Dismissing the modal and
        // each submit path set the flag back to false, which makes the next composition copy again
        // from state. `copy()` gives row objects separate from those held in state.
        if (!isInitialized.value) {
            multiPriceList.clear()
            multiPriceList.addAll(state.listMultiPrice.map { it.copy() })
            isInitialized.value = true
        }

        // Dismissing closes the modal in the view model and also resets `isInitialized`, so stale
        // local edits are not reused next time.
        CommonResponsiveSheet(
            show = true,
            onDismiss = {
                viewModel.closePriceUpdateModal()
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
        visible = state.showFindBarangModal,
        currentLokasi = state.selectedLokasi,
        onClose = { viewModel.closeFindBarang() },
        onSelect = { barang -> selectBarang(viewModel, barang) }
    )

    // 2. Find Supplier Modal
    FindSupplierModal(
        isVisible = state.showFindSupplierModal,
        onDismiss = { viewModel.closeFindSupplier() },
        onSelect = { supplier -> selectSupplier(viewModel, supplier) }
    )

    // 3. Add Barang Modal
    AddBarangModal(
        isVisible = state.showAddBarangModal,
        onDismiss = { viewModel.closeAddBarang() },
        onSave = { newBarang -> selectBarangAndCloseAdd(viewModel, newBarang) },
        prefilledKodeBarang = state.pendingAddBarangKode
    )

    // 4. Edit Item Modal
    EditPembelianItemModal(
        isVisible = state.isEditItemVisible,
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



    // All callbacks go straight to the view model, and what the dialog shows comes from
    // `state.authState`.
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
            // Both coroutines run in the screen scope rather than the effect's own scope. The
            // prompt is dismissed in the view model right away, and the snackbar is not cancelled
            // when `showBarcodeAfterSave` then changes.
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
        // One entry per item code. For example, two saved lines for the same code give one entry,
        // so `itemCount` is 1. The list is recomputed only when `lastSavedItems` changes.
        state.lastSavedItems.distinctBy {
            it.kodeBarang
        }
    }
    // `onPrint` receives the print-all choice and label size from the dialog and hands them to the
    // `BeliDetailModel` overload of `printBarcodeLabels`, which runs in the screen scope.
    BarcodeLabelPrintDialog(
        isOpen = showBarcodeDialog,
        onDismiss = { showBarcodeDialog = false },
        onPrint = { printAll, labelSize ->
            printBarcodeLabels(scope, barcodeItems, snackbarHostState, rs, printAll, labelSize)
        },
        itemCount = barcodeItems.size,
        isMobile = !isWideScreen,
    )

    // Scanner dialog
    if (scannerVisible) {
        // A scanned code goes through `onScanResult`, which fills the code input, runs the item
        // check and closes this dialog.
        ScannerDialog(
            onDismiss = { scannerVisible = false },
            onScan = { code -> onScanResult(viewModel, { scannerVisible = it }, code) }
        )
    }
}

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
        // Applies the result in a fixed order (HPP first, then quantity), closes the sheet through
        // the delegate, and moves focus back to the HPP field when a hardware keyboard is present.
        CalculatorHargaScreen(
            onDismiss = { showCalcHargaDelegate.value = false },
            onResult = { result, qty ->
                viewModel.onHPPChange(result)
                viewModel.onQtyChange(qty)
                showCalcHargaDelegate.value = false
                if (AppState.isHardwareKeyboardAvailable()) {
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
        // Same handling as the harga calculator: the PPN result becomes the HPP, quantity is set,
        // and focus goes back to HPP.
        CalculatorPPNScreen(
            onDismiss = { showCalcPPNDelegate.value = false },
            onResult = { result, qty ->
                viewModel.onHPPChange(result)
                viewModel.onQtyChange(qty)
                showCalcPPNDelegate.value = false
                if (AppState.isHardwareKeyboardAvailable()) {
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
    // Parsed with the locale-aware conversion, so a thousands-separated input string turns into a
    // plain number. This path sends only the main price and the multi-price rows, not grosir or
    // special.
    val hargaUtama = mainHargaJualDelegate.value.toDoubleLocale()
    viewModel.executeUpdateBarang(hargaUtama, multiPriceList.toList())
    // Reset after submitting, so the next opening of the modal copies the multi-price list from
    // state again instead of reusing these edits.
    initialized.value = false
}

private fun KeyboardActionScope.focusFirstMultiField(multiFocusRequesters: List<FocusRequester>) {
    // With no multi-price rows there is nothing to move to, and focus stays where it is.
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
    // Sends all three main prices together with a snapshot of the edited rows. `toList()` passes a
    // plain copy instead of the live snapshot list.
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
    // Same steps as `submitAllPrices`. It is kept as a separate helper for the grosir field's Next
    // action.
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
    // Editing the per-piece price rederives the combined price. For example, harga 1500 with qty
    // 12 gives hargaGab 18000. A null qty counts as 1.
    val newHarga = newVal.toDoubleLocale()
    val qty = item.qty ?: 1.0
    // The row is replaced by index instead of mutated, so the snapshot list notices the change and
    // recomposes the row.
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
    // On the last index nothing happens, so focus stays on the final row.
    if (idx < multiFocusRequesters.size - 1) {
        multiFocusRequesters[idx + 1].requestFocus()
    }
}

/**
 * Same steps as `submitAllPrices`, but without a `KeyboardActionScope` receiver, so it can be
 * called from the button's `onClick` and from a key handler.
 */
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

private fun selectBarang(viewModel: PembelianViewModel, it: v_BarangModel) {
    viewModel.onBarangSelected(it)
}

private fun selectSupplier(viewModel: PembelianViewModel, it: SupplierModel) {
    viewModel.onSupplierSelected(it)
}

private fun selectBarangAndCloseAdd(viewModel: PembelianViewModel, it: v_BarangModel) {
    // The item is handed to the view model first, and only then is the add modal closed.
    viewModel.onBarangSelected(it)
    viewModel.closeAddBarang()
}

private fun printBarcodeLabels(
    scope: CoroutineScope,
    barcodeItemBarangList: List<BarangBarcodeItemModel>,
    showHargaOnBarcode: Boolean,
    barcodeLabelSize: LabelSize,
    snackbarHostState: SnackbarHostState,
    rs: RepositorySwitcher
) {
    scope.launch {
        try {
            // Map from item code to item for the printer call. If two entries share a code,
            // `associate` keeps the last one.
            val barangMap = barcodeItemBarangList
                .associate { it.barang.kode to it.barang }
            val arguments = hashMapOf<String, Any>(
                "labelSize" to barcodeLabelSize
            )

            // The label size travels in the arguments map, while the print-all flag is passed
            // directly.
            rs.printEscPos(showHargaOnBarcode, arguments, "--", barcodeItemBarangList, barangMap)

            snackbarHostState.showSnackbar(
                message = "Barcode dikirim ke printer",
                duration = SnackbarDuration.Short
            )
        } catch (e: Exception) {
            // Any exception from the print call is shown as a snackbar with its message instead of
            // being thrown out of the coroutine.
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
    // The scanned text goes through the same path as typed input: set the code, run the item
    // check, then close the scanner by writing false through the holder.
    viewModel.onKodeInputChange(barcodeText)
    viewModel.checkBarang()
    showCameraScanner.value = false
}

@Composable
private fun restartPembelianScreen(onBack: () -> Unit) {
    // Composes the whole screen again with the given back callback.
    PembelianScreen(onBack)
}

@Composable
private fun PembelianTopBar(
    state: PembelianState,
    viewModel: PembelianViewModel,
    onBack: () -> Unit,
    isWideScreen: State<Boolean>
) {
    CommonTopBarGradient {
        TopAppBar(
            title = { PembelianTopBarTitle(state) },
            navigationIcon = { PembelianTopBarNavigation(state, viewModel, onBack) },
            actions = {
                if (readIsWideScreen(isWideScreen)) {
                    PembelianLandscapeActions(state, viewModel)
                } else {
                    // Remembered with `viewModel` as key, so the portrait actions receive the same
                    // lambda instances across recompositions.
                    val onFindBarang = remember(viewModel) { { viewModel.openFindBarang() } }
                    val onToggleView = remember(viewModel) { { viewModel.toggleView() } }
                    PembelianPortraitActions(
                        onFindBarang = onFindBarang,
                        onToggleView = onToggleView,
                        showList = state.showList
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
    }
}

// The sticky summary is only shown on narrow screens while the input form is visible.
@Composable
private fun PembelianStickySummarySlot(
    state: PembelianState,
    isWideScreen: State<Boolean>,
    showPaymentSheet: MutableState<Boolean>
) {
    // Only on narrow screens in entry mode; on wide screens the summary and payment fields are
    // part of the landscape layout.
    if (!readIsWideScreen(isWideScreen) && !state.showList) {
        // The remembered lambda keeps the holder from the first composition. That is enough here
        // because the holder only forwards to a setter that writes the screen's own remembered
        // flag.
        val onShowPaymentSheet = remember { { setShowPaymentSheet(showPaymentSheet, true) } }
        PembelianStickySummary(
            state = state,
            onShowPaymentSheet = onShowPaymentSheet,
            isSaving = state.isSaving
        )
    }
}

@Composable
private fun PembelianSnackbarHost(
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel>
) {
    // The level is read each time a snackbar is drawn, so each message uses the level current at
    // that moment.
    SnackbarHost(snackbarHostState) { data ->
        CustomToastSnackbar(data, readToastLevel(toastLevel))
    }
}

private fun PembelianViewModel.onEditHistory(it: BeliHeadModel) {
    editHistory(it)
}

private fun PembelianViewModel.onDeleteHistory(it: BeliHeadModel) {
    deleteHistory(it)
}

private fun PembelianViewModel.onUndeleteHistory(it: BeliHeadModel) {
    undeleteHistory(it)
}

private fun PembelianViewModel.onOpenDetail(it: BeliHeadModel) {
    openDetail(it)
}

// Body of the price-update confirmation dialog: the harga jual, grosir and special inputs,
// the margin display and the multi-price rows with their buttons.
@Composable
private fun UpdateHargaJualContent(
    state: PembelianState,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    mainHargaJual: MutableState<String>,
    hargaJualFocus: FocusRequester,
    multiFocusRequesters: List<FocusRequester>,
    viewModel: PembelianViewModel,
    initialized: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(20.dp).wrapContentHeight()) {
        Text("Update Harga Jual?", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        
        Text("Harga beli berubah. Apakah Anda ingin memperbarui Harga Jual untuk ${state.selectedBarang?.nama}?", 
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(CommonUiDimens.spacingMd))

        // Parsed on each recomposition, so the margin below follows every keystroke in the harga
        // jual field.
        val hargaUtamaVal = mainHargaJual.value.toDoubleLocale()
        // HPP per base unit is the entered HPP divided by the conversion. For example, inputHPP
        // 12000 with konversi 12 gives 1000, and a konversi of 0 gives 0.
        val hppVal = if (state.konversi != 0.0) state.inputHPP / state.konversi else 0.0
        // Margin as a fraction of HPP. For example, harga 1250 over HPP 1000 gives 0.25. An HPP of
        // 0 gives 0 here, and the display shows "-".
        val marginVal = if (hppVal != 0.0) (hargaUtamaVal - hppVal) / hppVal else 0.0

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CommonCompactOutlinedInput(
                value = mainHargaJual.value,
                onValueChange = { mainHargaJual.value = it },
                label = "Harga Jual (${state.selectedBarang?.satuan})",
                modifier = Modifier.weight(1f)
                    .focusRequester(hargaJualFocus)
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Tab && !event.isShiftPressed) {
                            // Tab jumps to the first multi-price field and is consumed. With no
                            // rows it returns false, so normal Tab traversal runs.
                            if (multiFocusRequesters.isNotEmpty()) { multiFocusRequesters.first().requestFocus(); true } else false
                        } else if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && multiFocusRequesters.isEmpty()) {
                            // Enter submits from this field only when there are no multi-price
                            // rows. It sends the main price and the rows but not grosir or
                            // special, then clears the main field.
                            viewModel.executeUpdateBarang(mainHargaJual.value.toDoubleLocale(), multiPriceList.toList()); initialized.value = false; mainHargaJual.value = ""; true
                        } else false
                    },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = if (multiFocusRequesters.isNotEmpty()) ImeAction.Next else ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = { submitMainHargaJual(viewModel, multiPriceList, initialized, mainHargaJual); mainHargaJual.value = "" },
                    onNext = { if (multiFocusRequesters.isNotEmpty()) multiFocusRequesters.first().requestFocus() }
                ),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End
            )
            
            Spacer(Modifier.width(12.dp))
            
            // Display Margin
            Column(modifier = Modifier.width(120.dp), horizontalAlignment = Alignment.End) {
                Text("Margin", style = MaterialTheme.typography.labelSmall)
                // The fraction is shown as a percentage rounded to two decimals. For example, 0.25
                // becomes rint(2500) / 100 = 25.0%, and 0.12345 becomes 12.35%. A negative margin
                // uses the error color.
                val marginText = if (hppVal == 0.0) "-" else "${(Math.rint(marginVal * 10000) / 100)}%"
                Text(
                    text = marginText,
                    color = if (marginVal < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        
        // Remembered with no key inside this content, so grosir and special keep what the user
        // typed while the sheet stays open. A null or zero value starts as an empty field, and
        // whole numbers drop their decimals.
        val mainHargaGrosir = remember { mutableStateOf(state.newHargaGrosir?.let { if (it == 0.0) "" else if (it == it.toLong().toDouble()) it.toLong().toString() else formatInputNumber(it) } ?: "") }
        val mainHargaSpecial = remember { mutableStateOf(state.newHargaSpecial?.let { if (it == 0.0) "" else if (it == it.toLong().toDouble()) it.toLong().toString() else formatInputNumber(it) } ?: "") }


        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            CommonCompactOutlinedInput(
                value = mainHargaGrosir.value,
                onValueChange = { mainHargaGrosir.value = it },
                label = "Harga Grosir",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { submitAllPricesNext(viewModel, multiPriceList, initialized, mainHargaJual, mainHargaGrosir, mainHargaSpecial); mainHargaJual.value = ""; mainHargaGrosir.value = ""; mainHargaSpecial.value = "" }),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End
            )
            CommonCompactOutlinedInput(
                value = mainHargaSpecial.value,
                onValueChange = { mainHargaSpecial.value = it },
                label = "Harga Special",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submitAllPrices(viewModel, multiPriceList, initialized, mainHargaJual, mainHargaGrosir, mainHargaSpecial); mainHargaJual.value = ""; mainHargaGrosir.value = ""; mainHargaSpecial.value = "" }),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End
            )
        }

        // The multi-price section appears only when the local copy has rows.
        if (multiPriceList.isNotEmpty()) {
            Spacer(Modifier.height(CommonUiDimens.spacingMd))
            Text("Harga Jual Multi Satuan:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Column(modifier = Modifier.wrapContentHeight()) {
                // `idx` addresses both the local list entry and its focus requester, which relies
                // on both having the same size.
                multiPriceList.forEachIndexed { idx, item ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(0.5f)) { 
                            Text(item.satuan ?: "-", fontWeight = FontWeight.Bold)
                            Text("Isi: ${formatNumber(item.qty ?: 0.0)}", style = MaterialTheme.typography.labelSmall)
                        }
                        // The field text is rebuilt from the stored number with two decimals on
                        // each recomposition, and zero shows as empty. Each keystroke is parsed
                        // and written back through `updateMultiPriceHarga`.
                        CommonCompactOutlinedInput(value = if (item.harga == 0.0) "" else (item.harga ?: 0.0).formatDecimal(2), onValueChange = { updateMultiPriceHarga(item, multiPriceList, idx, it) }, label = "Harga/Pcs", modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End)
                        // This field edits the combined price (`hargaGab`), and the per-piece
                        // price is derived from it by dividing by the row's qty.
                        CommonCompactOutlinedInput(
                            value = if (item.hargaGab == 0.0) "" else (item.hargaGab ?: 0.0).formatDecimal(2),
                            onValueChange = { updateMultiPriceHargaGabungan(item, multiPriceList, idx, it) },
                            label = "Harga Satuan",
                            modifier = Modifier.weight(1f)
                                .focusRequester(multiFocusRequesters[idx])
                                .onPreviewKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.Tab && !event.isShiftPressed) {
                                        // Tab on the last row returns false, so focus leaves the
                                        // rows by normal traversal.
                                        if (idx < multiFocusRequesters.size - 1) { multiFocusRequesters[idx + 1].requestFocus(); true } else false
                                    } else if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && idx == multiFocusRequesters.size - 1) {
                                        submitAllPricesOnSave(viewModel, multiPriceList, initialized, mainHargaJual, mainHargaGrosir, mainHargaSpecial); mainHargaJual.value = ""; true
                                    } else false
                                },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = if (idx < multiFocusRequesters.size - 1) ImeAction.Next else ImeAction.Done),
                            keyboardActions = KeyboardActions(
                                onDone = { submitAllPrices(viewModel, multiPriceList, initialized, mainHargaJual, mainHargaGrosir, mainHargaSpecial); mainHargaJual.value = "" },
                                onNext = { if (idx < multiFocusRequesters.size - 1) multiFocusRequesters[idx + 1].requestFocus() }
                            ),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every submit path resets initialized through the submit helpers; this one also clears
            // all three main inputs.
            CommonCompactButton(
                text = "UPDATE & LANJUT",
                onClick = { submitAllPricesOnSave(viewModel, multiPriceList, initialized, mainHargaJual, mainHargaGrosir, mainHargaSpecial); mainHargaJual.value = ""; mainHargaGrosir.value = ""; mainHargaSpecial.value = "" },
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            // Adds the item without new selling prices. The local edits are discarded on the next
            // opening because `initialized` is reset.
            CommonCompactButton(
                text = "TIDAK, LANGSUNG TAMBAH",
                onClick = { viewModel.addWithoutUpdate(); initialized.value = false },
                modifier = Modifier.weight(1f),
                containerColor = MaterialTheme.colorScheme.secondaryContainer
            )
        }
    }
}

// ============================================================================
// SLOTS OF THE SCAFFOLD AND MODALS
// ============================================================================

/**
 * The screen keeps its flags as delegated locals; the pieces above take them as state holders.
 * This holds [current] and passes writes to [set].
 */
private fun <T> stateOf(current: T, set: (T) -> Unit = {}): MutableState<T> = object : MutableState<T> {
    // The getter always returns the value given at construction, even after a write. A write only
    // calls `set`, so the real state lives wherever `set` writes it.
    override var value: T
        get() = current
        set(v) = set(v)

    // Destructuring gives the fixed value and the setter, matching what `MutableState`
    // destructuring provides.
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = set
}

private fun readIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

private fun setShowPaymentSheet(showPaymentSheet: MutableState<Boolean>, value: Boolean) {
    showPaymentSheet.value = value
}

private fun readToastLevel(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value

@Composable
private fun topBarContent(state: PembelianState, viewModel: PembelianViewModel, onBack: () -> Unit, isWideScreen: Boolean) {
    // Wraps the plain flag in a read-only holder for a composable that takes `State<Boolean>`.
    PembelianTopBar(state, viewModel, onBack, stateOf(isWideScreen))
}

@Composable
private fun bottomBarContent(state: PembelianState, isWideScreen: Boolean, onShowPaymentSheet: () -> Unit) {
    // A write of true calls `onShowPaymentSheet`; a write of false is ignored. The holder always
    // reads false.
    PembelianStickySummarySlot(state, stateOf(isWideScreen), stateOf(false) { if (it) onShowPaymentSheet() })
}

@Composable
private fun snackbarContent(snackbarHostState: SnackbarHostState, toastLevel: ToastLevel) {
    PembelianSnackbarHost(snackbarHostState, stateOf(toastLevel))
}

@Composable
private fun paymentSheetContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    discFocus: FocusRequester,
    bayarFocus: FocusRequester,
    nonTunaiFocus: FocusRequester,
    jatuhTempoFocus: FocusRequester,
    scope: ColumnScope
) {
    // Delegates straight to the mobile payment sheet with the payment-related focus requesters.
    PembelianMobilePaymentSheet(state, viewModel, discFocus, bayarFocus, nonTunaiFocus, jatuhTempoFocus)
}

@Composable
private fun calcHargaContent(viewModel: PembelianViewModel, showCalcHarga: (Boolean) -> Unit, scope: ColumnScope) {
    // The holder reads true while the sheet is shown. The section's write of false reaches
    // `showCalcHarga(false)` and closes the sheet.
    with(scope) { HargaCalcSection(viewModel, stateOf(true, showCalcHarga)) }
}

@Composable
private fun calcPpnContent(viewModel: PembelianViewModel, showCalcPpn: (Boolean) -> Unit, scope: ColumnScope) {
    with(scope) { PpnCalcSection(viewModel, stateOf(true, showCalcPpn)) }
}

/** The price-update sheet: Escape closes it without new prices. */
@Composable
private fun priceUpdateContent(
    viewModel: PembelianViewModel,
    isInitialized: MutableState<Boolean>,
    state: PembelianState,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    mainHargaJual: MutableState<String>,
    hargaJualFocus: FocusRequester,
    multiFocusRequesters: List<FocusRequester>,
    scope: ColumnScope
) {
    // Remembered with `viewModel` as key. `isInitialized` is itself a remembered holder, so the
    // handler keeps pointing at the current flag.
    val handleKeyEvent = remember(viewModel) { EscapeKeyHandler(viewModel, isInitialized) }
    // The preview handler sits on the card around the inputs, so it sees keys before the text
    // fields inside do.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth().wrapContentHeight().onPreviewKeyEvent(handleKeyEvent)) {
        UpdateHargaJualContent(state, multiPriceList, mainHargaJual, hargaJualFocus, multiFocusRequesters, viewModel, isInitialized)
    }
}

@Composable
private fun mainContent(
    mainFocus: FocusRequester,
    onKeyEvent: (KeyEvent) -> Boolean,
    state: PembelianState,
    viewModel: PembelianViewModel,
    scope: CoroutineScope,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hppFocus: FocusRequester,
    satuanFocus: FocusRequester,
    discFocus: FocusRequester,
    bayarFocus: FocusRequester,
    nonTunaiFocus: FocusRequester,
    jatuhTempoFocus: FocusRequester,
    isWideScreen: Boolean,
    showCalcHarga: (Boolean) -> Unit,
    showCalcPpn: (Boolean) -> Unit,
    showScanner: (Boolean) -> Unit,
    paddingValues: PaddingValues
) {
    // onPreviewKeyEvent sees keys before any focused child, so the shortcuts work while a field
    // inside has focus.
    Box(
        modifier = Modifier
            .padding(paddingValues)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        // Wide screens switch between history and the landscape form. Narrow screens always show
        // the portrait form here, and history appears as a separate sheet from `PembelianScreen`.
        if (isWideScreen) {
            if (state.showList) {
                PembelianHistoryContent(state, viewModel, Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd))
            } else {
                PembelianLandscapeContent(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hppFocus = hppFocus,
                    satuanFocus = satuanFocus,
                    discFocus = discFocus,
                    bayarFocus = bayarFocus,
                    nonTunaiFocus = nonTunaiFocus,
                    jatuhTempoFocus = jatuhTempoFocus,
                    onShowCalcHarga = { showCalcHarga(true) },
                    onShowCalcPPN = { showCalcPpn(true) },
                    onShowScanner = { showScanner(true) }
                )
            }
        } else {
            PembelianPortraitContent(
                state = state,
                viewModel = viewModel,
                barcodeFocus = barcodeFocus,
                qtyFocus = qtyFocus,
                hppFocus = hppFocus,
                satuanFocus = satuanFocus,
                onShowCalcHarga = { showCalcHarga(true) },
                onShowCalcPPN = { showCalcPpn(true) },
                onShowScanner = { showScanner(true) }
            )
        }

        // Drawn after the content inside the same box, so the dimmed surface and spinner lie on
        // top of the form while loading or saving.
        if (state.isLoading || state.isSaving) {
            Surface(modifier = Modifier.fillMaxSize(), color = Color.Black.copy(alpha = 0.3f)) {
                Box(contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
        }
    }
}

/** The history of the narrow layout, in a bottom sheet over the form. */
@Composable
fun PembelianHistoryMobileSheet(state: PembelianState, viewModel: PembelianViewModel, onDismiss: () -> Unit) {
    CommonManagedModalBottomSheet(show = true, onDismiss = onDismiss) {
        // The sheet takes 90% of the height and uses the compact layout of the history list.
        PembelianHistoryContent(state, viewModel, Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(CommonUiDimens.spacingSm), compact = true)
    }
}

/** The history list with its filters, wired to the view model. */
@Composable
internal fun PembelianHistoryContent(state: PembelianState, viewModel: PembelianViewModel, modifier: Modifier, compact: Boolean = false) {
    // A null history result shows as an empty list. The filter and search handlers are remembered
    // with `viewModel` as key, so the list receives stable callbacks.
    PembelianHistoryList(
        items = state.historyResult?.items ?: emptyList(),
        modifier = modifier,
        onEditClick = { viewModel.onEditHistory(it) },
        onDeleteClick = { viewModel.onDeleteHistory(it) },
        onUndeleteClick = { viewModel.onUndeleteHistory(it) },
        dateRange = state.historyDateFilter,
        dateRangeOptions = state.historyDateOptions,
        onDateRangeSelect = remember(viewModel) { DateFilterChangeHandler(viewModel) },
        startDate = state.historyStartDate,
        endDate = state.historyEndDate,
        onStartDateSelect = remember(viewModel) { StartDateChangeHandler(viewModel) },
        onEndDateSelect = remember(viewModel) { EndDateChangeHandler(viewModel) },
        searchTerm = state.searchTerm,
        onSearchTermChange = remember(viewModel) { SearchTermChangeHandler(viewModel) },
        onRefreshClick = { viewModel.syncHistory() },
        expandedNota = state.historyDetails,
        onLoadDetails = { viewModel.onOpenDetail(it) },
        totalSum = state.totalSum,
        bayarSum = state.bayarSum,
        sisaSum = state.sisaSum,
        compact = compact
    )
}

private suspend fun pembelianBarcodeSnackbar(snackbarHostState: SnackbarHostState, onPrint: () -> Unit) {
    // A write of true through the holder calls `onPrint`, which opens the label dialog; other
    // writes do nothing.
    BarcodePromptAction(snackbarHostState, stateOf(false) { if (it) onPrint() }).show()
}

private fun pembelianBarcodeReset(dismiss: () -> Unit) {
    // Called at once in its own coroutine, separately from the snackbar prompt.
    dismiss()
}

/** Prints one label for each bought item, with its current selling price when [printAll]. */
private fun printBarcodeLabels(
    scope: CoroutineScope,
    items: List<BeliDetailModel>,
    snackbarHostState: SnackbarHostState,
    rs: RepositorySwitcher,
    printAll: Boolean,
    labelSize: LabelSize
) {
    // Each saved line is looked up by item code. If no item is found, a minimal model is built
    // from the line's code and name. The result then goes to the other overload, which launches
    // its own coroutine in the same scope to print.
    scope.launch {
        val barang = items.map { d ->
            rs.barangRepository.getBarangByKode(d.kodeBarang.orEmpty()) ?: BarangModel(kode = d.kodeBarang.orEmpty(), nama = d.namaBarang)
        }
        printBarcodeLabels(scope, barang.map { BarangBarcodeItemModel(it) }, printAll, labelSize, snackbarHostState, rs)
    }
}

private fun onScanResult(viewModel: PembelianViewModel, showScanner: (Boolean) -> Unit, code: String) {
    // The holder reads true. `handleScannedBarcode` writes false, which reaches
    // `showScanner(false)` and closes the dialog.
    handleScannedBarcode(viewModel, stateOf(true, showScanner), code)
}
