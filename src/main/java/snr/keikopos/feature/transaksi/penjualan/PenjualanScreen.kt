/*
 * Builds the point-of-sale screen for a PenjualanViewModel: PenjualanScreen reads viewModel.state,
 * owns the focus requesters, bottom sheets, dialogs and scanner flags, and hands the main layout
 * to PenjualanScaffold, which fills the top bar, bottom summary, snackbar host and
 * PenjualanScreenContent. Focus is moved by state: the view model sets focusRequesterTarget, an
 * effect maps it to a requester, requests focus and calls consumeFocus. Dialogs are driven by
 * state flags, while sheet and scanner visibility sit in local MutableState holders passed down
 * and flipped by small read/write helpers. Leaving the screen runs through confirmCancel, the void
 * reason dialog, then onBack or the requestClose/onCloseCompleted handshake with the parent.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalSessionManager
import snr.keikopos.getPlatform
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal
import snr.keikopos.feature.transaksi.penjualan.ui.ChangeModal
import snr.keikopos.feature.transaksi.penjualan.ui.EditItemModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindCustomerModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindMopulPriceModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidDetailModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidListModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPrepaidListModal
import snr.keikopos.feature.transaksi.penjualan.ui.PendingListModal
import snr.keikopos.feature.transaksi.penjualan.ui.PendingSaveConfirmModal
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonDialog
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTextField
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.util.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar
import androidx.compose.material3.Scaffold
import snr.keikopos.models.VoidPreviewData
import androidx.compose.ui.input.key.onPreviewKeyEvent
import snr.keikopos.global.CommonCompactOutlinedInput
import androidx.compose.foundation.focusable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList
import kotlinx.coroutines.launch

/**
 * Top-level entry of the screen. onCartChanged reports whether the cart has items each time the
 * item count changes. requestClose is a flag owned by the parent: setting it true starts the
 * cancel flow when the cart has items, and this screen sets it back to false and calls
 * onCloseCompleted once the void dialog is closed and the cart is empty. The default view model
 * comes from rememberPenjualanViewModel, so it is rebuilt when the repository switcher or session
 * changes.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun PenjualanScreen(
    onBack: () -> Unit,
    viewModel: PenjualanViewModel = rememberPenjualanViewModel(),
    onCartChanged: (Boolean) -> Unit = {},
    requestClose: androidx.compose.runtime.MutableState<Boolean>? = null,
    onCloseCompleted: (() -> Unit)? = null,
) {
    // Read once per composition; every effect below is keyed on fields of this value. Lambdas
    // defined here capture it as of the composition that created them, so a few spots that must
    // see the newest values at click time read viewModel.state again instead, such as the isSaving
    // checks in the void dialog and the new-customer fields.
    val state = viewModel.state

    // Tell the parent whether the cart currently has items
    LaunchedEffect(state.cartItems.size) { onCartChanged(state.cartItems.isNotEmpty()) }

    // Delegated read of AppState's width flag, so the screen recomposes when it flips. It decides
    // whether history opens as a bottom sheet on narrow layouts or inline in
    // PenjualanScreenContent, and it is passed to CommonResponsiveSheet for the new-customer form.
    val isWideScreen by AppState.isWideScreenState()
    // Computed once for the lifetime of this composition, since remember has no keys. The platform
    // name is lowercased and matched on two substrings; for example "Desktop JVM" becomes "desktop
    // jvm" and yields true. The flag goes to the payment panels and the landscape content.
    val isDesktop = remember {
        val platformName = getPlatform().name.lowercase()
        platformName.contains("desktop") || platformName.contains("java")
    }
    
    // Snackbar Host State
    val snackbarHostState = remember { SnackbarHostState() }
    
    // Intercept Hardware Back (Esc)
    BackHandler(enabled = true) {
        // If cart has items, prompt to cancel (will show void reason dialog).
        if (state.cartItems.isNotEmpty()) {
             // Passes true here, while the parent-requested close path at the bottom of this
             // function passes false for the same call. With an empty cart the tab closes through
             // onBack directly and no dialog is shown.
             viewModel.confirmCancel(true)
        } else {
             // Empty cart: close the tab
             onBack()
        }
    }
    
    // Focus Requesters
    val kodeFocusRequester = remember { FocusRequester() }
    // One requester per input field that the view model can target through FocusTarget. Each must
    // be attached with a focusRequester modifier inside the layouts below before requestFocus is
    // called on it; Compose throws IllegalStateException for a requester that is not attached,
    // which is why several call sites wrap the request in runCatching or try.
    val qtyFocusRequester = remember { FocusRequester() }
    val hargaFocusRequester = remember { FocusRequester() }
    val discFocusRequester = remember { FocusRequester() }
    val satuanFocusRequester = remember { FocusRequester() }
    val cashFocusRequester = remember { FocusRequester() }
    val customerFocusRequester = remember { FocusRequester() }
    val discAkhirFocusRequester = remember { FocusRequester() }
    val noHpFocusRequester = remember { FocusRequester() }
    val cardFocusRequester = remember { FocusRequester() }
    val bankFocusRequester = remember { FocusRequester() }
    val noKartuFocusRequester = remember { FocusRequester() }
    
    // Payment Action Focus
    val simpanFocusRequester = remember { FocusRequester() }
    // The payment action requesters let focus land on the save, print and pending buttons. They go
    // both to PembayaranPanel in the payment sheet and to the key handler built in
    // PenjualanScreenContent.
    val cetakFocusRequester = remember { FocusRequester() }
    val pendingFocusRequester = remember { FocusRequester() }
    // Attached to ChangeModal and focused by the showChangeModal effect, so keyboard input reaches
    // the modal instead of a field behind it.
    val dialogFocusRequester = remember { FocusRequester() }
    // Attached to the focusable history list in both the wide layout and the mobile history sheet;
    // the History focus target resolves to it.
    val historyFocusRequester = remember { FocusRequester() }
    
    // Each sheet gets its own state with skipPartiallyExpanded, so it is either fully shown or
    // hidden and never stops halfway. Keeping the states separate means hiding one sheet never
    // animates another.
    val ppobSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // hide() on a sheet state is a suspend function, so the PPOB close action needs this scope to
    // launch it from a plain click callback.
    val ppobSheetScope = rememberCoroutineScope()
    val paymentSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val dialogSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The show flags are kept as MutableState holders, not only as delegates, because
    // PenjualanScaffold and its children receive the holder and write to it; the top-bar PPOB icon
    // sets the PPOB holder to true on narrow screens, and StickySummary's onPay sets the payment
    // one.
    val showPpobSheetState = remember { mutableStateOf(false) }
    var showPpobSheet by showPpobSheetState
    val showPaymentSheetState = remember { mutableStateOf(false) }
    var showPaymentSheet by showPaymentSheetState
    // Set to true by the scan-click lambdas built in PenjualanScreenContent; the two ScannerDialog
    // blocks at the end of this function read them and set them back to false on dismiss or after
    // a scan.
    val showScannerState = remember { mutableStateOf(false) }
    var showScanner by showScannerState
    val showCustomerScannerState = remember { mutableStateOf(false) }
    var showCustomerScanner by showCustomerScannerState

    // Holds the PPOB service text together with its cursor and selection. It starts from
    // state.selectedService and is shared by ServicePanel in the sheet and the landscape content,
    // which both write to it through writeServiceTFV.
    val serviceTFV = remember { androidx.compose.runtime.mutableStateOf(androidx.compose.ui.text.input.TextFieldValue(state.selectedService)) }
    // When the view model changes selectedService, the field is rebuilt with the cursor at the
    // end, for example "ABC" gets TextRange(3). The text equality check skips the rebuild when the
    // change came from the user's own typing, so their cursor position is not reset on every
    // keystroke.
    LaunchedEffect(state.selectedService) {
        if(serviceTFV.value.text != state.selectedService) serviceTFV.value = androidx.compose.ui.text.input.TextFieldValue(state.selectedService, androidx.compose.ui.text.TextRange(state.selectedService.length))
    }
    
    // Handle Focus Requests (Initial Trigger)
    LaunchedEffect(Unit) {
        // Initial focus on the Kode field is only requested when a hardware keyboard is available;
        // on other devices no field is focused when the screen opens.
        if (AppState.isHardwareKeyboardAvailable()) {
            viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode)
        }
    }
    // Auto-focus dialog on open
    LaunchedEffect(state.showChangeModal) {
        // Runs when the change modal flag flips. Closing the payment sheet first and waiting 100
        // ms lets the sheet leave and the modal compose before dialogFocusRequester is asked for
        // focus.
        if (state.showChangeModal) {
            showPaymentSheet = false // Ensure sheet is closed so it doesn't trap focus
            kotlinx.coroutines.delay(100)
            dialogFocusRequester.requestFocus()
        }
    }

    // State-Driven Focus Handling
    // Moves focus to the field named by focusRequesterTarget.
    LaunchedEffect(state.focusRequesterTarget) {
        if (AppState.isHardwareKeyboardAvailable()) {
            // Maps each target to its requester. None and any target without a branch fall to
            // null, so the request below is skipped and focus stays where it is.
            val requester = when (state.focusRequesterTarget) {
                PenjualanState.FocusTarget.Kode -> kodeFocusRequester
                PenjualanState.FocusTarget.Qty -> qtyFocusRequester
                PenjualanState.FocusTarget.Harga -> hargaFocusRequester
                PenjualanState.FocusTarget.Disc -> discFocusRequester
                PenjualanState.FocusTarget.Satuan -> satuanFocusRequester
                PenjualanState.FocusTarget.Cash -> cashFocusRequester
                PenjualanState.FocusTarget.Card -> cardFocusRequester
                PenjualanState.FocusTarget.Bank -> bankFocusRequester
                PenjualanState.FocusTarget.NoKartu -> noKartuFocusRequester
                PenjualanState.FocusTarget.Customer -> customerFocusRequester
                PenjualanState.FocusTarget.DiscAkhir -> discAkhirFocusRequester
                PenjualanState.FocusTarget.NoHp -> noHpFocusRequester
                PenjualanState.FocusTarget.Simpan -> simpanFocusRequester
                PenjualanState.FocusTarget.Cetak -> cetakFocusRequester
                PenjualanState.FocusTarget.Pending -> pendingFocusRequester
                PenjualanState.FocusTarget.History -> {
                    // History focus waits briefly before requesting focus
                    kotlinx.coroutines.delay(100)
                    historyFocusRequester
                }
                else -> null // No focus change
            }
            // Only the requester chosen above is asked; a null result leaves focus unchanged.
            requester?.requestFocus()
        }
        // Clear the target once it has been consumed
        if (state.focusRequesterTarget != PenjualanState.FocusTarget.None) {
            // Because the effect is keyed on the target value, asking for the same field twice
            // only refocuses if the value changed in between; consuming here provides that change.
            // The check sits outside the keyboard test, so targets are consumed even on devices
            // without a hardware keyboard.
            viewModel.consumeFocus()
        }
    }

    // showSnackbar suspends until the snackbar is dismissed, so consumeToast runs only afterwards.
    // If toastMessage changes while one is showing, the effect is cancelled and restarted with the
    // new key, and the earlier message is never consumed by this effect.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }
    
    // Sync Cash Input with Total if not CARD payment
    LaunchedEffect(state.totalBayar) {
        // Unless the payment is by card, the cash field is overwritten with the formatted total
        // each time totalBayar changes; for example a total of 15000.0 is written through
        // formatInputNumber. Manual edits to the cash field stay until the total changes again.
        if (!state.isCardPayment) {
            viewModel.onCashInputChange(formatInputNumber(state.totalBayar))
        }
    }

    
    // Navigator for full-screen navigation (must be called in Composable scope)
    val navigator = LocalNavigator.currentOrThrow
    val sessionManager = LocalSessionManager.current
    
    // Check if PPOB API key is configured
    val iakApiKey = SessionManager.getInstance().iakApiKey
    // The PPOB icon and sheet only appear when the iakApiKey from the SessionManager singleton is
    // neither null nor blank; the check repeats on every recomposition.
    val showPpobPanel = !iakApiKey.isNullOrBlank()

    // The PPOB sheet stacks PpobHubPanel over ServicePanel in one column; onDismiss only clears
    // the local flag.
    if (showPpobSheet) {
        CommonManagedModalBottomSheet(
            show = true,
            onDismiss = { showPpobSheet = false },
            sheetState = ppobSheetState
        ) {
            // Every action from the hub moves the focus target to NoHp; only "close_sheet" also
            // hides the sheet, while all other actions keep it open.
            PpobHubPanel(
                state = state,
                onAction = { action ->
                    if (action == "close_sheet") {
                        // The sheet slides away before it leaves, so the number field can still take the focus.
                        ppobSheetScope.launch { ppobSheetState.hide(); showPpobSheet = false }
                        // The focus target is set at once, while the hide animation still runs in
                        // the launched coroutine; the flag is cleared only when hide() returns.
                        viewModel.updateFocusTarget(PenjualanState.FocusTarget.NoHp)
                    } else {
                        // Keep sheet open for sub-actions like History or changing type
                        handlePpobAction(viewModel, action, serviceTFV)
                        // Other actions are handed to handlePpobAction with serviceTFV, so that
                        // handler can change the service text shown in the field.
                        viewModel.updateFocusTarget(PenjualanState.FocusTarget.NoHp)
                    }
                },
                noHpFocusRequester = noHpFocusRequester,
                serviceTFV = serviceTFV,
                modifier = Modifier.padding(bottom = 32.dp) // Add padding for bottom sheet
            )
            // Composed below the hub in the same sheet and sharing noHpFocusRequester and
            // serviceTFV with it.
            ServicePanel(state, viewModel, noHpFocusRequester, serviceTFV)
            // LaunchedEffect(Unit) inside the sheet runs each time the sheet content enters
            // composition, so every opening of the sheet asks for focus on the number field.
            LaunchedEffect(Unit) { viewModel.updateFocusTarget(PenjualanState.FocusTarget.NoHp) }
        }
    }
    
    // Payment Bottom Sheet
    if (showPaymentSheet) {
        // Payment sheet for narrow layouts, opened by StickySummary's onPay through
        // writeShowPaymentSheet; dismissing it only clears the local flag.
        CommonManagedModalBottomSheet(
            show = true,
            onDismiss = { showPaymentSheet = false },
            sheetState = paymentSheetState
        ) {
            // isMobile is fixed to true here since this sheet only serves the narrow layout; the
            // same requesters are used as in the inline layouts, so focus targets such as Cash
            // resolve the same way.
            PembayaranPanel(
                state = state,
                viewModel = viewModel,
                isDesktop = isDesktop,
                discAkhirFocusRequester = discAkhirFocusRequester,
                bankFocusRequester = bankFocusRequester,
                noKartuFocusRequester = noKartuFocusRequester,
                cardFocusRequester = cardFocusRequester, // For Escape only
                cashFocusRequester = cashFocusRequester,
                simpanFocusRequester = simpanFocusRequester,
                cetakFocusRequester = cetakFocusRequester,
                pendingFocusRequester = pendingFocusRequester,
                isMobile = true,
                modifier = Modifier.padding(bottom = 32.dp)
            )
        }
    }
    
    // History Sheet for Compact/Mobile Screens
    if (!isWideScreen && state.showHistory) {
        // History appears as a sheet only on narrow layouts; on wide layouts
        // PenjualanScreenContent shows it inline instead. Dismissing the sheet calls
        // toggleHistory, which clears showHistory and removes this block.
        PenjualanHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = { viewModel.toggleHistory() },
            historyFocusRequester = historyFocusRequester
        )
    }
    
    // The gradient background wraps the whole scaffold, which is why the scaffold and its top bar
    // use transparent colours.
    CommonGradientBackground(modifier = Modifier.fillMaxSize()) {
        // The first eight arguments are positional and must stay in the order of
        // PenjualanScaffold's parameters: state, viewModel, discAkhir, cash, noHp, navigator,
        // showPpobPanel, then the wide-screen State. Passing the State object rather than its
        // value lets children read it lazily.
        PenjualanScaffold(
            state,
            viewModel,
            discAkhirFocusRequester, // Pass Tunai focus requester
            cashFocusRequester,
            noHpFocusRequester, // Pass NoHp FR
            navigator, // Pass navigator for full-screen tabs
            showPpobPanel,
            AppState.isWideScreenState(),
            showPpobSheet = showPpobSheetState,
            showPaymentSheet = showPaymentSheetState,
            snackbarHostState = snackbarHostState,
            onBack = onBack, // Pass tab close callback
            customerFocusRequester = customerFocusRequester,
            simpanFocusRequester = simpanFocusRequester, // Pass Simpan FR
            cetakFocusRequester = cetakFocusRequester, // Pass Cetak FR
            pendingFocusRequester = pendingFocusRequester, // Pass Pending FR
            hargaFocusRequester = hargaFocusRequester, // Pass Harga FR (Modal target)
            discFocusRequester = discFocusRequester, // Pass Disc FR (Modal target)
            historyFocusRequester = historyFocusRequester, // Pass History FR for LaunchedEffect
            isDesktop = isDesktop, // Pass desktop flag
            
            // Pass refs for Advanced Mapping
            kodeFocusRequester = kodeFocusRequester,
            qtyFocusRequester = qtyFocusRequester,
            satuanFocusRequester = satuanFocusRequester,
             bankFocusRequester = bankFocusRequester,
             noKartuFocusRequester = noKartuFocusRequester,
             cardFocusRequester = cardFocusRequester, // Pass for Escape
             serviceTFV = serviceTFV,
             showScanner = showScannerState,
            showCustomerScanner = showCustomerScannerState
        )
    }

    // Change / Kembalian Modal
    if (state.showChangeModal) {
        // Shows state.lastChange and is composed only while showChangeModal is true;
        // closeChangeModal clears the flag, which removes the modal.
        ChangeModal(
            visible = true,
            onDismiss = { viewModel.closeChangeModal() },
            changeValue = state.lastChange,
            focusRequester = dialogFocusRequester // Use dialog focus requester
        )
    }
    
    // Pending Save Confirmation Modal
    PendingSaveConfirmModal(
        visible = state.isPendingSaveVisible,
        onConfirm = { viewModel.confirmPendingSave() },
        onDismiss = { viewModel.closePendingSave() },
        isLoading = state.isSaving
    )
    
    // Find Barang Modal
    FindBarangModal(
        visible = state.isFindBarangVisible,
        currentLokasi = state.selectedLokasi,
        onClose = viewModel::closeFindBarang,
        onSelect = viewModel::onBarangSelectedFromModal
    )
    
    // Find Customer Modal
    FindCustomerModal(
        visible = state.isFindCustomerVisible,
        onDismiss = viewModel::closeFindCustomer,
        onSelect = viewModel::addSelectedCustomer
    )
    
    // Add Customer Sheet
    if (state.isAddCustomerVisible) {
        // The new-customer form opens as a responsive sheet limited to half the screen height;
        // closeAddCustomer both dismisses it and clears isAddCustomerVisible.
        CommonResponsiveSheet(
            show = true,
            onDismiss = viewModel::closeAddCustomer,
            sheetState = dialogSheetState,
            isWideScreen = isWideScreen,
            maxHeightFraction = 0.5f // Setengah layar
        ) {
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.padding(16.dp)
            ) {
                Text(
                    text = "Tambah Pelanggan Baru",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 16.dp)
                )
                
                // The form fields read viewModel.state directly rather than the captured state, so
                // they show the newest typed value.
                CommonTextField(
                    value = viewModel.state.newCustomerName,
                    onValueChange = { viewModel.onNewCustomerNameChange(it) },
                    label = "Nama Pelanggan *",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
                )
                
                CommonTextField(
                    value = viewModel.state.newCustomerPhone,
                    onValueChange = { viewModel.onNewCustomerPhoneChange(it) },
                    label = "No. Telepon (Opsional)",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardType = androidx.compose.ui.text.input.KeyboardType.Phone
                )
                
                // Saving is enabled only when the trimmed name has content; a name of only spaces
                // keeps the button disabled, while an empty phone number is allowed.
                androidx.compose.material3.Button(
                    onClick = { viewModel.saveNewCustomer() },
                    enabled = viewModel.state.newCustomerName.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
                ) {
                    Text("Simpan Pelanggan")
                }
            }
        }
    }
    
    // Find Mopul Price Modal
    FindMopulPriceModal(
        visible = state.isFindMopulVisible,
        onDismiss = viewModel::closeFindMopul,
        onSelect = viewModel::onMopulSelectedFromModal
    )
    
    // Mopul Prepaid List Modal (from API)
    MopulPrepaidListModal(
        visible = state.isPrepaidListVisible,
        items = state.prepaidList,
        onSelect = viewModel::selectPrepaidItem,
        onDismiss = viewModel::closePrepaidList,
        isLoading = state.isFetchingPrepaidList
    )
    
    // Mopul Postpaid Bill List Modal
    MopulPostpaidListModal(
        visible = state.isPostpaidListVisible,
        items = state.postpaidList,
        onSelect = viewModel::onPostpaidSelected,
        onDismiss = viewModel::closePostpaidList,
        isLoading = state.isFetchingPostpaidList
    )
    
    // Mopul Postpaid Detail Modal
    MopulPostpaidDetailModal(
        visible = state.isPostpaidDetailVisible,
        item = state.selectedPostpaidItem,
        onCheckStatus = viewModel::checkPostpaidStatus,
        onPay = viewModel::payPostpaid,
        onDismiss = viewModel::closePostpaidDetail,
        isLoading = state.isMopulProcessing
    )
    
    // Pending Transaction List Modal
    val historySource = state.historySourceIsServer
    // The pending list reuses the history date, search and category filters and their handlers, so
    // changing a filter here changes it for the history list too; historySourceIsServer tells the
    // modal which source is active.
    PendingListModal(
        isVisible = state.isPendingVisible,
        items = state.pendingList,
        onSelect = viewModel::applyPending,
        onDismiss = viewModel::closePendingList,
        isServer = historySource,
        dateFilter = state.historyDateFilter,
        dateOptions = state.historyDateOptions,
        onDateFilterChange = viewModel::onHistoryDateFilterChange,
        startDate = state.historyStartDate,
        endDate = state.historyEndDate,
        onStartDateChange = viewModel::onHistoryStartDateChange,
        onEndDateChange = viewModel::onHistoryEndDateChange,
        searchQuery = state.historySearchQuery,
        onSearchQueryChange = viewModel::onHistorySearchQueryChange,
        categoryFilter = state.historySearchCategory,
        onCategoryFilterChange = viewModel::onHistorySearchCategoryChange,
        categoryOptions = state.historySearchCategories
    )

    // Confirm Cancel / Void Dialog
    if (state.isConfirmCancelVisible) {
        // pendingKasNavigation is set by requestKasNavigation when Kas Keluar/Masuk is chosen with
        // items in the cart. In this branch no dialog is drawn; the view model is driven as soon
        // as this part composes.
        val pendingKas = state.pendingKasNavigation
        if (pendingKas != null) {
            // CASE 1: Beralih ke Kas Keluar/Masuk
            if (state.cartItems.isNotEmpty()) {
                // Keranjang tidak kosong → variasi void (minta alasan)
                viewModel.closeConfirmCancel()
                // With items in the cart the switch goes through the void reason dialog; once that
                // dialog closes and the cart is empty, the fallback effect further down performs
                // the navigation.
                viewModel.showVoidReason() // Show reason dialog -> will navigate on confirm
            } else {
                // Keranjang sudah kosong → langsung Yes/No/Cancel tanpa void
                viewModel.closeConfirmCancel()
                // consumePendingKasNavigation returns the stored target; only "kas_keluar" and
                // "kas_masuk" lead to a screen, and any other value leaves the user here.
                val target = viewModel.consumePendingKasNavigation()
                if (target == "kas_keluar") {
                    navigator?.push(KasKeluarFullScreenBinding())
                } else if (target == "kas_masuk") {
                    navigator?.push(KasMasukFullScreenBinding())
                }
            }
        } else if (state.cartItems.isEmpty()) {
            // CASE 1: Keranjang Kosong (batal transaksi biasa)
            CommonDialog(
                title = "Konfirmasi Batal",
                message = "Batalkan Transaksi ini?",
                onConfirm = { 
                    viewModel.resetTransaction()
                    viewModel.closeConfirmCancel() // Ensure dismissal
                    if (state.confirmCancelShouldClose) {
                        // resetTransaction and closeConfirmCancel run first;
                        // confirmCancelShouldClose is then read from the captured state, so it
                        // holds the value from when the dialog was composed.
                        onBack()
                    }
                },
                onDismiss = { viewModel.closeConfirmCancel() },
                onCancel = viewModel::closeConfirmCancel,
                confirmText = "Ya Batalkan",
                dismissText = "Tidak",
                cancelText = "Tutup",
            )
        } else {
            // CASE 2: Ada Keranjang (VOID)
            val count = state.cartItems.size
            // count is the number of cart lines, not the sum of quantities. A null SubTotal counts
            // as 0, so lines of 10000, null and 2500 give 12500 in the message.
            val total = state.cartItems.sumOf { it.SubTotal ?: 0.0 }
            // Confirming does not void anything yet; it swaps this dialog for the void reason
            // dialog, where the void is actually sent.
            CommonDialog(
                title = "Batalkan Transaksi?",
                message = "Cart berisi $count item (${formatCurrency(total)}). Transaksi ini akan tercatat sebagai void log.",
                onConfirm = { 
                    viewModel.closeConfirmCancel() 
                    viewModel.showVoidReason() 
                },
                onDismiss = { viewModel.closeConfirmCancel() }, // Kembali (Cancel Void)
                onCancel = viewModel::closeConfirmCancel, // Tutup
                confirmText = "Ya, Catat Void",
                dismissText = "Kembali", 
                cancelText = "Tutup",
            )
        }
    }
    
    // Underpaid Dialog (Kurang Bayar)
    if (state.showUnderpaidConfirmation) {
        // Three outcomes map to three view model calls: "Ya" pays the rest by card, "Lanjut
        // Simpan" saves anyway, and "Batal" cancels.
        CommonDialog(
            title = "Kurang Bayar",
            message = "Jumlah Bayar kurang dari Total. Bayar sisanya dengan kartu?",
            onConfirm = viewModel::handleUnderpaidYes, // Ya
            onDismiss = viewModel::handleUnderpaidNo,  // Lanjut Simpan
            onCancel = viewModel::handleUnderpaidCancel, // Batal
            confirmText = "Ya",
            dismissText = "Lanjut Simpan",
            cancelText = "Batal",
        )
    }
    
    // Subscription Upgrade Dialog
    if (state.showUpgradeDialog) {
        // A null upgradeMessage falls back to the default text. On confirm, any exception from
        // opening SettingScreen is caught, and the dialog is cleared in every case.
        CommonDialog(
            title = "Batas Paket Tercapai",
            message = state.upgradeMessage ?: "Batas paket tercapai untuk paket Anda.",
            onConfirm = { 
                 try {
                     if (navigator != null) {
                         navigator.push(SettingScreen())
                     }
                 } catch (e: Exception) {
                     // ignore
                 }
                 viewModel.clearUpgradeDialog()
            },
            onDismiss = { viewModel.clearUpgradeDialog() },
            onCancel = { viewModel.clearUpgradeDialog() },
            confirmText = "Upgrade",
            dismissText = "Tutup",
            cancelText = "Batal",
        )
    }
    
    // Edit Item Modal
    EditItemModal(
        visible = state.isEditItemVisible,
        item = state.cartItems.getOrNull(state.editItemIndex),
        qtyValue = state.editQtyInput,
        hargaValue = state.editHargaInput,
        discountValue = state.editDiscountInput,
        satuanValue = state.editSatuanInput,
        lokasiValue = state.editLokasiInput,
        autoDisc = state.autoDisc,
        availableSatuans = state.availableSatuan.mapNotNull { it.satuan },
        availableLokasis = state.availableLokasi,
        onQtyChange = viewModel::onEditQtyChange,
        onHargaChange = viewModel::onEditHargaChange,
        onDiscountChange = viewModel::onEditDiscountChange,
        onSatuanChange = viewModel::onEditSatuanChange,
        onLokasiChange = viewModel::onEditLokasiChange,
        onSave = viewModel::saveEditItem,
        onClose = viewModel::closeEditItem
    )
    
    // Auth Manager Dialog
    val authState = state.authState
    // Always composed; whether it shows anything depends on authState, and each callback goes
    // straight to the view model.
    AuthorizationDialog(
        authState = authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth
    )

    // Void Reason Dialog
    val voidReasonFocusRequester = remember { FocusRequester() }
    
    // The dialog needs both the flag and a preview. While preview is still null only the focus
    // effect runs; its try/catch covers the case where the reason field is not attached yet.
    if (state.showVoidReasonDialog) {
        val preview = state.voidPreview
        // Auto-focus the dialog's reason field when it opens
        LaunchedEffect(state.showVoidReasonDialog) {
            if (state.showVoidReasonDialog) {
                // Runs once each time the flag turns true, moving the cursor into the reason
                // field.
                try { voidReasonFocusRequester.requestFocus() } catch (e: Exception) { /* ignore */ }
            }
        }
        
        if (preview != null) {
            // The confirm button is disabled while isSaving, so confirmVoid cannot be sent twice
            // during one request; tapping outside or pressing back calls closeVoidReason.
            AlertDialog(
                onDismissRequest = viewModel::closeVoidReason,
                confirmButton = {
                    Button(
                        onClick = { viewModel.confirmVoid() },
                        enabled = !viewModel.state.isSaving
                    ) {
                        // The label and the small progress indicator both follow isSaving, read at
                        // composition time from viewModel.state.
                        if (viewModel.state.isSaving) Text("Mengirim...") else Text("Kirim Void Log")
                        if (viewModel.state.isSaving) androidx.compose.material3.CircularProgressIndicator(
                            modifier = Modifier.padding(start = 8.dp).size(16.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp
                        )
                    }
                },
                dismissButton = {
                    OutlinedButton(onClick = { viewModel.closeVoidReason() }) {
                        Text("Batal")
                    }
                },
                title = { Text("Konfirmasi Void Transaksi") },
                text = {
                    androidx.compose.foundation.layout.Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A thin progress bar is shown on top while isCheckingVoid is true; the
                        // rest of the dialog still renders.
                        if (state.isCheckingVoid) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        
                        Text(
                            text = "Anda akan mencatat VOID untuk:",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        
                        // The item list is capped at 150 dp and scrolls beyond that; an empty item
                        // list shows the waiting text instead.
                        if (preview.items.isNotEmpty()) {
                            androidx.compose.foundation.lazy.LazyColumn(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 150.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Lazy list keys must be unique within the list; lines without
                                // jualDetailId fall back to their hashCode.
                                items(preview.items, key = { it.jualDetailId ?: it.hashCode() }) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Each line reads as quantity then name, for example "2 x
                                        // Teh"; the price is not shown per line.
                                        Text(
                                            text = "${it.qtyJual} x ${it.namaBarang}",
                                            style = MaterialTheme.typography.bodySmall,
                                            modifier = Modifier.weight(1f)
                                        )
                                    }
                                }
                            }
                        } else {
                            Text("Menghitung barang...", style = MaterialTheme.typography.bodySmall)
                        }

                        HorizontalDivider()
                        
                        // Alert jika ada LAYAN
                        if (preview.hasLayan) {
                            // The warning appears only when the preview marks at least one item as
                            // LAYAN; it does not block the void.
                            Surface(
                                color = MaterialTheme.colorScheme.errorContainer,
                                shape = MaterialTheme.shapes.small
                            ) {
                                Text(
                                    text = "PERINGATAN: Terdapat item LAYAN. Item ini mungkin tidak dapat direfund.",
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    modifier = Modifier.padding(8.dp),
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        
                        // Total Calculation
                        val totalVoid = preview.total
                        // preview.total is shown as is; the refund options below do not change
                        // this figure.
                        Text(
                            text = "Total Void: ${formatCurrency(totalVoid)}",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )

                        // Diskon Transaksi Logic
                        val availableDiscount = preview.transaction?.totalDiscount ?: 0.0

                        // The transaction-discount section is shown only when the preview's
                        // transaction has a positive totalDiscount; a null transaction or a null
                        // discount counts as 0 and hides it.
                        if (availableDiscount > 0) {
                            androidx.compose.foundation.layout.Spacer(modifier = Modifier.size(8.dp))
                            
                            Row(
                                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // Toggling this checkbox shows or hides the amount row below and,
                                // with a positive amount, locks the reason field.
                                androidx.compose.material3.Checkbox(
                                    checked = state.voidTransactionDiscount,
                                    onCheckedChange = { viewModel.onVoidTransactionDiscountChange(it) }
                                )
                                Column {
                                    Text(
                                        text = "Refund Diskon Transaksi (Void Diskon)",
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    // The hint shows preview.totalForDisplay and
                                    // preview.totalVoidItems as computed by the preview; nothing
                                    // is calculated here.
                                    Text(
                                        text = "Max: ${formatCurrency(preview.totalForDisplay)} - ${formatCurrency(preview.totalVoidItems)} (Sisa)",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.secondary
                                    )
                                }
                            }

                            // The amount row exists only while the refund checkbox is on.
                            if (state.voidTransactionDiscount) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                                ) {
                                    // Override toggle — only relevant to refund nominal lebih besar
                                    // dari batas normal. Saat OFF, field di bawah ini jadi read-only.
                                    OutlinedButton(
                                        onClick = { viewModel.onVoidDiscountOverrideToggle(!state.voidDiscountOverride) },
                                        modifier = Modifier.heightIn(min = 40.dp)
                                    ) {
                                        // The button text reflects the current override flag;
                                        // clicking sends the opposite value to the view model.
                                        Text(if (state.voidDiscountOverride) "Override: ON" else "Override: OFF")
                                    }

                                    // The amount is read-only unless override is on, yet the MAX
                                    // button stays clickable and fills the amount through
                                    // onMaxVoidDiscountClicked.
                                    CommonTextField(
                                        value = state.voidDiscountAmount,
                                        onValueChange = { viewModel.onVoidDiscountAmountChange(it) },
                                        modifier = Modifier.weight(1f),
                                        readOnly = !state.voidDiscountOverride,
                                        rightSlot = {
                                            Row(
                                                modifier = Modifier.fillMaxHeight().padding(horizontal = 4.dp),
                                                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                                            ) {
                                                TextButton(
                                                    onClick = { viewModel.onMaxVoidDiscountClicked() },
                                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                                                    modifier = Modifier.height(32.dp)
                                                ) {
                                                    Text(
                                                        text = "MAX",
                                                        style = MaterialTheme.typography.labelMedium,
                                                        fontWeight = FontWeight.Bold
                                                    )
                                                }
                                            }
                                        }
                                    )
                                }
                            }
                        }


                        // Takes the last preview item whose subTotal is positive; a null subTotal
                        // counts as 0 and is skipped. If no item qualifies, the result is null and
                        // both limits below become 0.
                        val lastNonLayingDiscount = preview.items.findLast { (it.subTotal ?: 0.0) > 0 }
                        // The first limit is that item's own discount; a null discount counts as
                        // 0.
                        val globalMaxDisc = (lastNonLayingDiscount?.discount ?: 0.0)
                        // The second limit is quantity times net price, with a null price counted
                        // as 0; for example qty 2 at 1000 gives 2000.
                        val maxItemDisc = if (lastNonLayingDiscount != null) {
                             (lastNonLayingDiscount.qtyJual) * (lastNonLayingDiscount.hargaJualNetto ?: 0.0)
                        } else 0.0
                        // Strict Max: Min(BarisDiscount, QtyHarga)
                        val absoluteMax = minOf(globalMaxDisc, maxItemDisc)
                        
                        // absoluteMax only decides whether the item-discount section shows; with a
                        // discount of 3000 and qty 2 at 1000 it is min(3000, 2000) = 2000, so the
                        // section appears. The MAX button uses the view model's own calculation.
                        if (absoluteMax > 0) {
                             androidx.compose.foundation.layout.Spacer(modifier = Modifier.size(8.dp))
                             Row(
                                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                androidx.compose.material3.Checkbox(
                                    checked = state.refundOnlyDiscount,
                                    onCheckedChange = { viewModel.onRefundOnlyDiscountChange(it) }
                                )
                                Column {
                                    Text(
                                        text = "Refund Item: Selisih Harga",
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    Text(
                                        text = "Gunakan untuk void harga beli (anggap item gratis). Input hanya POTONGAN.",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.secondary
                                    )
                                }
                            }
                            
                            // The input row exists only while the item refund checkbox is on; its
                            // value is sent through onVoidItemDiscountAmountChange.
                            if (state.refundOnlyDiscount) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                                ) {
                                    CommonTextField(
                                        value = state.voidItemDiscountAmount,
                                        onValueChange = { viewModel.onVoidItemDiscountAmountChange(it) },
                                        modifier = Modifier.weight(1f),
                                        rightSlot = {
                                            Row(
                                                modifier = Modifier.fillMaxHeight().padding(horizontal = 4.dp),
                                                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                                            ) {
                                                TextButton(
                                                    onClick = { viewModel.onMaxItemDiscountClicked() },
                                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                                                    modifier = Modifier.height(32.dp)
                                                ) {
                                                    Text(
                                                        text = "MAX",
                                                        style = MaterialTheme.typography.labelMedium,
                                                        fontWeight = FontWeight.Bold
                                                    )
                                                }
                                            }
                                        }
                                    )
                                }
                            }
                        }
                        
                        // The reason lock is computed just below from the raw text: "5000" with
                        // its checkbox on locks the field, while "", "abc" or "0" parse to null or
                        // zero and leave it editable.
                        androidx.compose.foundation.layout.Spacer(modifier = Modifier.size(8.dp))
                        
                        // Conditional Reason Input
                        val isReasonLocked = (state.voidTransactionDiscount && state.voidDiscountAmount.toDoubleOrNull().let { it != null && it > 0 }) ||
                                             (state.refundOnlyDiscount && state.voidItemDiscountAmount.toDoubleOrNull().let { it != null && it > 0 })
                        
                        // Disabled while a refund amount locks it, with a placeholder naming the
                        // automatic reason. It is marked as an error when alertMessage contains
                        // "alasan" in any letter case.
                        CommonTextField(
                            value = state.voidReason,
                            onValueChange = { viewModel.onVoidReasonChange(it) },
                            label = "Alasan Pembatalan",
                            placeholder = if (isReasonLocked) "Alasan otomatis untuk Refund Diskon" else "system refund, salah item, dll",
                            enabled = !isReasonLocked, 
                            isError = state.alertMessage?.contains("alasan", ignoreCase = true) == true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(voidReasonFocusRequester), // Explicit focus requester for Desktop
                            maxLines = 3,
                            // Force singleLine=false
                            singleLine = false
                        )
                        
                        // The message is coloured primary when it contains "berhasil" in any case
                        // and in the error colour otherwise; it is shown below the reason field.
                        if (state.alertMessage != null) {
                             Text(
                                 text = state.alertMessage!!,
                                 color = if (state.alertMessage!!.contains("berhasil", ignoreCase = true)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                                 style = MaterialTheme.typography.bodySmall,
                                 fontWeight = FontWeight.Bold,
                                 modifier = Modifier.padding(top = 8.dp)
                             )
                        }
                    }
                }
            )
        }
    }

    // CASE 1 Fallback: If void dialog is dismissed and cart is now empty, navigate directly
    LaunchedEffect(state.showVoidReasonDialog, state.pendingKasNavigation) {
        // Keyed on both the dialog flag and the pending target. It navigates only when the dialog
        // is closed, a target is pending and the cart is empty; the target is taken through
        // consumePendingKasNavigation as in the confirm branch above.
        if (!state.showVoidReasonDialog && state.pendingKasNavigation != null && state.cartItems.isEmpty()) {
            // Dialog was dismissed and cart is empty → navigate now
            val target = viewModel.consumePendingKasNavigation()
            if (target == "kas_keluar") {
                navigator?.push(KasKeluarFullScreenBinding())
            } else if (target == "kas_masuk") {
                navigator?.push(KasMasukFullScreenBinding())
            }
        }
    }

    // Trigger confirm-cancel when parent requests a close (tab close)
    LaunchedEffect(requestClose?.value) {
        // Starts the cancel flow only when the parent sets requestClose and the cart has items and
        // no void dialog is open. With an empty cart nothing happens here and the next effect
        // completes the close at once.
        if (requestClose?.value == true) {
            // if cart not empty, show void reason flow; otherwise ignore
            if (state.cartItems.isNotEmpty() && !state.showVoidReasonDialog) {
                viewModel.confirmCancel(false)
            }
        }
    }

    // When void dialog closes and cart is empty (or void succeeded), notify parent that close completed
    LaunchedEffect(state.showVoidReasonDialog, requestClose?.value) {
        // Completes the close only when the void dialog is closed and the cart is empty, then sets
        // requestClose back to false before calling onCloseCompleted. If the void is cancelled
        // with items left, requestClose stays true and this effect waits until one of its keys
        // changes while the cart is empty.
        if (requestClose?.value == true) {
            // When void dialog closed and cart empty, notify parent and reset requestClose
            if (!state.showVoidReasonDialog && state.cartItems.isEmpty()) {
                requestClose?.value = false
                onCloseCompleted?.invoke()
            }
        }
    }

    // Supervisor PIN Dialog (Individual Auth Fallback)
    if (state.showSupervisorPinDialog) {
        // Shown while showSupervisorPinDialog is set; tapping outside or Batal calls
        // closeSupervisorPin, and Konfirmasi calls confirmSupervisorPin.
        AlertDialog(
            onDismissRequest = viewModel::closeSupervisorPin,
            confirmButton = {
                Button(onClick = { viewModel.confirmSupervisorPin() }) {
                    Text("Konfirmasi")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { viewModel.closeSupervisorPin() }) {
                    Text("Batal")
                }
            },
            title = { Text("Otorisasi Supervisor") },
            text = {
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // pendingAuthAction "VOID_TRANSACTION" gets the void message; any other value,
                    // including null, gets the discount message with state.maxDiscountUser as its
                    // percentage.
                    Text(
                        text = if (state.pendingAuthAction == "VOID_TRANSACTION") 
                            "Transaksi ini melebihi batas waktu Void (12 Jam). Masukkan PIN Supervisor untuk melanjutkan." 
                        else 
                            "Diskon ini melebihi batas user Kasir (${state.maxDiscountUser}%). Masukkan PIN Supervisor untuk melanjutkan.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    
                    // The PIN uses a numeric password keyboard and a masked display;
                    // supervisorPinError both marks the field and supplies its message.
                    CommonTextField(
                        value = state.supervisorPinInput,
                        onValueChange = { newVal -> viewModel.onSupervisorPinChange(newVal) }, 
                        label = "PIN Supervisor",
                        modifier = Modifier.fillMaxWidth(),
                        isError = state.supervisorPinError != null,
                        errorMessage = state.supervisorPinError,
                        keyboardType = androidx.compose.ui.text.input.KeyboardType.NumberPassword,
                        visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation()
                    )
                }
            }
        )
    }
    
    // Quick Scanner Dialog
    if (showScanner) {
        // The product scanner hides itself before processBarcodeScan runs, so a scan closes the
        // dialog whatever the processing result.
        ScannerDialog(
            onDismiss = { showScanner = false },
            onScan = { code -> 
                showScanner = false
                viewModel.processBarcodeScan(code)
            }
        )
    }
    
    // Customer Scanner Dialog
    if (showCustomerScanner) {
        // Same pattern for customers: the flag is cleared first, then the code goes to
        // processCustomerBarcodeScan.
        ScannerDialog(
            onDismiss = { showCustomerScanner = false },
            onScan = { code ->
                showCustomerScanner = false
                viewModel.processCustomerBarcodeScan(code)
            }
        )
    }
}

/**
 * Fills the column with 32 dp of bottom padding and places MobilePaymentSection at the top start.
 * The requesters are passed positionally, so their order must match MobilePaymentSection's
 * parameters.
 */
@Composable
private fun ColumnScope.PenjualanBodyBox(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isDesktop: Boolean,
    discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Konten
        MobilePaymentSection(
            state, viewModel, isDesktop,
            discAkhirFocusRequester, bankFocusRequester, noKartuFocusRequester,
            cardFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester,
            pendingFocusRequester
        )
    }
}

/**
 * Two-line title: the fixed word "Penjualan" over state.noTrx in the primary colour.
 */
@Composable
private fun PenjualanHeader(state: PenjualanState) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Penjualan")
        Text(
            text = state.noTrx,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium
        )
    }

}

/**
 * The arrow does double duty: with history open it only closes history; otherwise it asks to
 * cancel the transaction with confirmCancel(true), the same path as the hardware back key. The
 * content description follows that choice.
 */
@Composable
private fun HistoryToggleButton(state: PenjualanState, viewModel: PenjualanViewModel) {
    IconButton(
        // Closes the history view if open, otherwise asks to cancel the transaction
        onClick = {
            if (state.showHistory) viewModel.toggleHistory()
            else viewModel.confirmCancel(true)
        }
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = if (state.showHistory) "Tutup Riwayat" else "Batal")
    }
}

// Top app bar, sticky summary, snackbar host and service selection of the sales screen.

@Composable
private fun topAppBarTitle(state: PenjualanState) = PenjualanHeader(state)

/**
 * Plain wrappers that feed TopAppBar's title and navigationIcon slots.
 */
@Composable
private fun topAppBarNavigation(state: PenjualanState, viewModel: PenjualanViewModel) = HistoryToggleButton(state, viewModel)

/** PPOB, Kas Keluar/Masuk, pending list and history; on wide screens also the discount and pay fields. */
@Composable
private fun topAppBarContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreenState: State<Boolean>,
    showPpobSheetState: MutableState<Boolean>,
    rowScope: RowScope,
) = with(rowScope) {
    // Read once per composition; the PPOB icon and the Diskon/Bayar buttons depend on it.
    val wide = readIsWideScreen(isWideScreenState)
    if (showPpobPanel) {
        // On wide layouts PPOB expands inline through togglePpobExpanded; on narrow layouts it
        // opens the PPOB bottom sheet by writing the shared holder.
        IconButton(onClick = { if (wide) viewModel.togglePpobExpanded() else writeShowPpobSheet(showPpobSheetState, true) }) {
            Icon(Icons.Default.PhoneAndroid, contentDescription = "PPOB")
        }
    }
    // While history is open only the PPOB and history icons remain; the cash, pending and payment
    // shortcuts are hidden.
    if (!state.showHistory) {
        // With items in the cart the view model is asked to queue the switch, which leads to the
        // confirm and void flow in PenjualanScreen; with an empty cart the screen is pushed at
        // once.
        TextButton(onClick = {
            if (state.cartItems.isNotEmpty()) viewModel.requestKasNavigation("kas_keluar") else navigator.push(KasKeluarFullScreenBinding())
        }) { Text("Kas Keluar (F6)") }
        TextButton(onClick = {
            if (state.cartItems.isNotEmpty()) viewModel.requestKasNavigation("kas_masuk") else navigator.push(KasMasukFullScreenBinding())
        }) { Text("Kas Masuk (F7)") }
        // On wide layouts the discount and pay fields are on screen, so these buttons jump focus
        // to them; runCatching absorbs the exception if a requester is not attached.
        if (wide) {
            TextButton(onClick = { runCatching { discAkhirFocusRequester.requestFocus() } }) { Text("Diskon (F11)") }
            TextButton(onClick = { runCatching { cashFocusRequester.requestFocus() } }) { Text("Bayar (F12)") }
        }
        // Opens the pending list through the view model; PendingListModal in PenjualanScreen
        // reacts to isPendingVisible.
        IconButton(onClick = viewModel::openPendingList) { Icon(Icons.Default.PauseCircle, contentDescription = "Pending (F9)") }
    }
    // Always shown, including while history is open, so it can both open and close history.
    IconButton(onClick = viewModel::toggleHistory) { Icon(Icons.Default.History, contentDescription = "Riwayat (F1)") }
}

/**
 * Transparent container so the gradient of CommonTopBarGradient shows through. topAppBarContent is
 * a plain function, so the actions slot passes its RowScope as this explicitly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun penjualanTopAppBar(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreenState: State<Boolean>,
    showPpobSheetState: MutableState<Boolean>
)
{
    TopAppBar(
        title = { topAppBarTitle(state) },
        navigationIcon = { topAppBarNavigation(state, viewModel) },
        actions = { topAppBarContent(
            state, viewModel, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester,
            navigator, showPpobPanel, isWideScreenState, showPpobSheetState, this
        ) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    )
}

/**
 * Draws the gradient behind the top app bar and passes every argument through unchanged.
 */
@Composable
private fun penjualanTopBarSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreenState: State<Boolean>,
    showPpobSheetState: MutableState<Boolean>
)
{
    CommonTopBarGradient { penjualanTopAppBar(state, viewModel, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester, navigator, showPpobPanel, isWideScreenState, showPpobSheetState) }
}

/**
 * The sticky summary shows only on narrow layouts with history closed; its pay action opens the
 * payment sheet by writing the shared holder.
 */
@Composable
private fun stickySummarySection(state: PenjualanState, isWideScreenState: State<Boolean>, showPaymentSheetState: MutableState<Boolean>)
{
    if (!readIsWideScreen(isWideScreenState) && !state.showHistory) {
        StickySummary(state, onPay = { writeShowPaymentSheet(showPaymentSheetState, true) })
    }
}

@Composable
private fun snackbarContent(state: PenjualanState, data: SnackbarData)
{
    // The level comes from state at the time the snackbar draws, not from when the message was
    // queued.
    CustomToastSnackbar(data, state.toastLevel)
}

@Composable
private fun snackbarSection(snackbarHostState: SnackbarHostState, state: PenjualanState)
{
    // Uses the host created in PenjualanScreen, which is fed by the toastMessage effect.
    SnackbarHost(snackbarHostState, snackbar = { snackbarContent(state, it) })
}

/**
 * The field is updated before the view model, so when selectedService then changes, the sync
 * effect in PenjualanScreen finds equal text and keeps the user's cursor.
 */
private fun serviceSelected(viewModel: PenjualanViewModel, serviceTfvState: MutableState<TextFieldValue>, value: TextFieldValue)
{
    writeServiceTFV(serviceTfvState, value)
    viewModel.onServiceSelect(value.text)
}

// Main layout of the sales screen: top bar, payment bottom bar, snackbar host and the body.
@Composable
private fun PenjualanScaffold(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
    showPaymentSheet: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    customerFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    serviceTFV: MutableState<TextFieldValue>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>
) {
    // Transparent container so the background gradient shows; the inner padding from the top and
    // bottom bars is passed into PenjualanScreenContent.
    Scaffold(
        topBar = {
            penjualanTopBarSection(
                state, viewModel, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester,
                navigator, showPpobPanel, isWideScreen, showPpobSheet
            )
        },
        bottomBar = {
            stickySummarySection(state, isWideScreen, showPaymentSheet)
        },
        snackbarHost = {
            snackbarSection(snackbarHostState, state)
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        PenjualanScreenContent(
            state, viewModel, navigator, onBack, noHpFocusRequester, customerFocusRequester,
            discAkhirFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester,
            pendingFocusRequester, hargaFocusRequester, discFocusRequester, historyFocusRequester,
            isDesktop, showPpobPanel, kodeFocusRequester, qtyFocusRequester, satuanFocusRequester,
            cardFocusRequester, bankFocusRequester, noKartuFocusRequester, isWideScreen, serviceTFV,
            showScanner, showCustomerScanner, paddingValues
        )
    }
}


/**
 * Both labels call confirmVoid; only the text changes. A total of 250000.0 reads "Lanjut
 * Verifikasi", while exactly 200000.0 still reads "Ya, Batalkan" because the test is strictly
 * greater.
 */
@Composable
private fun VoidConfirmButton(viewModel: PenjualanViewModel, preview: VoidPreviewData) {
    TextButton(onClick = { viewModel.confirmVoid() }) {
        // Voids with a large total go through an extra verification step.
        Text(if (preview.total > 200000.0) "Lanjut Verifikasi" else "Ya, Batalkan")
    }
}

@Composable
private fun VoidDismissButton(viewModel: PenjualanViewModel) {
    // Closes the void reason dialog through the view model.
    TextButton(onClick = viewModel::closeVoidReason) {
        Text("Batal")
    }
}

@Composable
private fun VoidDialogTitle(preview: VoidPreviewData) {
    // voidType "VOID" gives "Alasan Pembatalan"; any other value, including null, gives "Alasan
    // Pembatalan Draft".
    Text(
        "Alasan " + (if (preview.voidType == "VOID") "Pembatalan" else "Pembatalan Draft"),
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun PenjualanVoidInfo(
    preview: VoidPreviewData,
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    voidReasonFocusRequester: FocusRequester,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The label before noTrx follows the same voidType test as the title.
        Text("${if (preview.voidType == "VOID") "Transaksi" else "Draft"}: ${preview.noTrx}")
        Text("Total: ${formatCurrency(preview.total)}")
        Text("Item: ${preview.totalItem}")
        // The customer line appears only when namaCustomer is neither null nor blank.
        if (!preview.namaCustomer.isNullOrBlank()) Text("Customer: ${preview.namaCustomer}")
        HorizontalDivider()
        // The reason input carries the shared void focus requester and sends each preview key
        // event to a handler built from the current state and view model.
        CommonCompactOutlinedInput(
            value = state.voidReason,
            onValueChange = viewModel::onVoidReasonChange,
            label = "Alasan* (min 3 karakter)",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(voidReasonFocusRequester)
                .onPreviewKeyEvent { event -> VoidKeyEventHandler(state, viewModel)(event) },
        )
    }
}

@Composable
private fun PenjualanSupervisorPinButton(viewModel: PenjualanViewModel) {
    TextButton(onClick = { viewModel.confirmSupervisorPin() }) {}
}

@Composable
private fun PenjualanCancelVoidButton(viewModel: PenjualanViewModel) {
    TextButton(onClick = viewModel::closeVoidReason) {}
}

// Mobile bottom sheet that hosts the sales history; the sheet opens fully expanded.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PenjualanHistoryMobileSheet(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    onDismiss: () -> Unit,
    historyFocusRequester: FocusRequester
) {
    // The sheet state is remembered inside this composable, so each time the history sheet enters
    // composition it starts fresh and fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // show is passed as true because the caller decides visibility by composing this function or
    // not.
    CommonManagedModalBottomSheet(true, onDismiss, sheetState) {
        PenjualanHistoryMobileSheetContent(state, viewModel, historyFocusRequester, onDismiss)
    }
}

// Read/write helpers for the screen's state holders.
private fun readIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

private fun readShowPpobSheet(showPpobSheet: MutableState<Boolean>): Boolean = showPpobSheet.value

/**
 * Writing a holder triggers recomposition wherever its value is read, such as the if
 * (showPpobSheet) block in PenjualanScreen.
 */
private fun writeShowPpobSheet(showPpobSheet: MutableState<Boolean>, value: Boolean) {
    showPpobSheet.value = value
}

private fun readShowPaymentSheet(showPaymentSheet: MutableState<Boolean>): Boolean = showPaymentSheet.value

/**
 * Used by the sticky summary's pay action to open the payment sheet.
 */
private fun writeShowPaymentSheet(showPaymentSheet: MutableState<Boolean>, value: Boolean) {
    showPaymentSheet.value = value
}

private fun readShowScanner(showScanner: MutableState<Boolean>): Boolean = showScanner.value

/**
 * Writes the product scanner holder read by PenjualanScreen's ScannerDialog block.
 */
private fun writeShowScanner(showScanner: MutableState<Boolean>, value: Boolean) {
    showScanner.value = value
}

private fun readShowCustomerScanner(showCustomerScanner: MutableState<Boolean>): Boolean = showCustomerScanner.value

/**
 * Writes the customer scanner holder read by the second ScannerDialog block.
 */
private fun writeShowCustomerScanner(showCustomerScanner: MutableState<Boolean>, value: Boolean) {
    showCustomerScanner.value = value
}

private fun readServiceTFV(serviceTFV: MutableState<TextFieldValue>): TextFieldValue = serviceTFV.value

/**
 * Both serviceSelected and ServicePanel write through here before notifying the view model.
 */
private fun writeServiceTFV(serviceTFV: MutableState<TextFieldValue>, value: TextFieldValue) {
    serviceTFV.value = value
}

// Content of the PPOB service sheet: typing a service name updates the field and selects the matching service.
@Composable
private fun ColumnScope.ServicePanel(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    noHpFocusRequester: FocusRequester,
    serviceTFV: MutableState<TextFieldValue>
) =
    Box (Modifier
        .fillMaxSize()
        .padding(bottom = 32.dp), contentAlignment = Alignment.TopStart){
        // The field is written before onServiceSelect, in the same order as serviceSelected, so
        // the sync effect keeps the user's cursor.
        PpobContent(
            state = state,
            viewModel = viewModel,
            layananTFV = readServiceTFV(serviceTFV),
            onLayananTFVChange = { writeServiceTFV(serviceTFV, it); viewModel.onServiceSelect(it.text) },
            noHpFocusRequester = noHpFocusRequester
        )
    }

@Composable
private fun PenjualanScreenContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    navigator: Navigator,
    onBack: () -> Unit,
    noHpFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean,
    showPpobPanel: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    isWideScreen: State<Boolean>,
    serviceTFV: MutableState<TextFieldValue>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // The handler is rebuilt whenever state, viewModel, navigator or onBack changes, so it always
    // acts on the current state; the requesters are not keys because they are remembered objects
    // that keep their identity.
    val keyHandler = remember(state, viewModel, navigator, onBack) {
        PenjualanKeyHandler(
            state, viewModel, noHpFocusRequester, customerFocusRequester, navigator,
            discAkhirFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester,
            pendingFocusRequester, hargaFocusRequester, discFocusRequester, onBack
        )
    }
    // onPreviewKeyEvent on the outer box sees key events before the focused child field does, so
    // screen shortcuts can be handled while the user is typing in a field.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .onPreviewKeyEvent(keyHandler)
    ) {
        // Wide screens show either the history list or the landscape layout; narrow screens the portrait layout.
        if (isWideScreen.value) {
            // Wide layouts show either the inline history list or the landscape sale layout; the
            // portrait layout is used for every narrow screen.
            if (state.showHistory) {
                // The method references are remembered per view model so their identity stays the
                // same across recompositions and PenjualanHistoryList is not given new lambdas
                // each time.
                val onSelectSale = remember(viewModel) { viewModel::applyHistory }
                val onCloseHistory = remember(viewModel) { viewModel::closeHistory }
                val onCancelSale = remember(viewModel) { viewModel::deleteHistory }
                val onReprintSale = remember(viewModel) { viewModel::reprintHistory }
                val onEditSale = remember(viewModel) { viewModel::editHistory }
                val onSourceChange = remember(viewModel) { viewModel::setHistorySourceFilter }
                val onDateFilterChange = remember(viewModel) { viewModel::onHistoryDateFilterChange }
                val onStartDateChange = remember(viewModel) { viewModel::onHistoryStartDateChange }
                val onEndDateChange = remember(viewModel) { viewModel::onHistoryEndDateChange }
                val onSearchQueryChange = remember(viewModel) { viewModel::onHistorySearchQueryChange }
                val onSearchCategoryChange = remember(viewModel) { viewModel::onHistorySearchCategoryChange }
                val onLoadDetail = remember(viewModel) { viewModel::loadHistoryDetail }
                val onUndeleteSale = remember(viewModel) { viewModel::undeleteHistory }
                // The first arguments are positional and must match PenjualanHistoryList's
                // parameter order; the modifier attaches historyFocusRequester to a focusable node
                // so the History target can reach it.
                PenjualanHistoryList(
                    state.historyList,
                    onSelectSale,
                    onCloseHistory,
                    Modifier
                        .fillMaxSize()
                        .focusRequester(historyFocusRequester)
                        .focusable(),
                    onCancelSale,
                    onReprintSale,
                    onEditSale,
                    onSourceChange,
                    state.historySourceIsServer,
                    dateFilter = state.historyDateFilter,
                    dateOptions = state.historyDateOptions,
                    onDateFilterChange = onDateFilterChange,
                    startDate = state.historyStartDate,
                    endDate = state.historyEndDate,
                    onStartDateChange = onStartDateChange,
                    onEndDateChange = onEndDateChange,
                    searchQuery = state.historySearchQuery,
                    onSearchQueryChange = onSearchQueryChange,
                    searchCategory = state.historySearchCategory,
                    onSearchCategoryChange = onSearchCategoryChange,
                    searchCategories = state.historySearchCategories,
                    details = state.historyDetails,
                    onLoadDetail = onLoadDetail,
                    onUndelete = onUndeleteSale,
                )
            } else {
                // Remembered per view model; it captures the serviceTFV holder, which keeps its
                // identity because PenjualanScreen remembers it.
                val onServiceChange = remember(viewModel) {
                    { value: TextFieldValue -> serviceSelected(viewModel, serviceTFV, value) }
                }
                // These lambdas only set the scanner holders to true; the dialogs themselves are
                // composed in PenjualanScreen.
                val onScanClick = remember { { showScanner.value = true } }
                val onCustomerScanClick = remember { { showCustomerScanner.value = true } }
                PenjualanLandscapeContent(
                    state, viewModel, isDesktop, showPpobPanel, serviceTFV.value, onServiceChange,
                    kodeFocusRequester, qtyFocusRequester, hargaFocusRequester, discFocusRequester,
                    satuanFocusRequester, customerFocusRequester, discAkhirFocusRequester, noHpFocusRequester,
                    cardFocusRequester, bankFocusRequester, noKartuFocusRequester, cashFocusRequester,
                    simpanFocusRequester, cetakFocusRequester, pendingFocusRequester,
                    onScanClick, onCustomerScanClick
                )
            }
        } else {
            // The portrait layout receives fewer requesters than the landscape one; payment fields
            // live in the payment sheet there.
            val onScanClick = remember { { showScanner.value = true } }
            val onCustomerScanClick = remember { { showCustomerScanner.value = true } }
            PenjualanPortraitContent(
                state, viewModel, kodeFocusRequester, qtyFocusRequester, hargaFocusRequester,
                discFocusRequester, satuanFocusRequester, customerFocusRequester, cashFocusRequester,
                onScanClick, onCustomerScanClick
            )
        }
    }
}

/**
 * Shows the supervisor notice, any supervisorPinError in the error colour, and an input bound to
 * supervisorPinInput.
 */
@Composable
private fun VoidSupervisorSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Void transaksi > Rp 200.000 membutuhkan verifikasi supervisor.")
        if (state.supervisorPinError != null) {
            Text(state.supervisorPinError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        CommonCompactOutlinedInput(
            value = state.supervisorPinInput,
            onValueChange = viewModel::onSupervisorPinChange,
            label = "Username Supervisor",
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Puts the scanned code into the kode input first, then calls addFromKodeInput, and hides the
 * scanner last.
 */
private fun onProductBarcodeScanned(viewModel: PenjualanViewModel, setShowScanner: (Boolean) -> Unit, barcode: String) {
    viewModel.onKodeInputChange(barcode)
    viewModel.addFromKodeInput()
    setShowScanner(false)
}

private fun onCustomerBarcodeScanned(
    viewModel: PenjualanViewModel,
    setShowCustomerScanner: (Boolean) -> Unit,
    barcode: String
) {
    // Same order for customers: set the kode, add from it, then hide the scanner.
    viewModel.onCustomerKodeChange(barcode)
    viewModel.addCustomerFromKodeInput()
    setShowCustomerScanner(false)
}

/**
 * The entry is applied before the sheet is dismissed.
 */
private fun onHistoryApplied(viewModel: PenjualanViewModel, onDismiss: () -> Unit, index: Int) {
    viewModel.applyHistory(index)
    onDismiss()
}

/**
 * The entry is opened for editing before the sheet is dismissed.
 */
private fun onHistoryEdited(viewModel: PenjualanViewModel, onDismiss: () -> Unit, index: Int) {
    viewModel.editHistory(index)
    onDismiss()
}

// Content of the history bottom sheet on mobile layouts.
@Composable
private fun ColumnScope.PenjualanHistoryMobileSheetContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    historyFocusRequester: FocusRequester,
    onDismiss: () -> Unit,
) {

    // Applying or editing an entry closes the sheet afterwards. Closing the list also resets the
    // current transaction before dismissing. The focus requester sits before focusable() so historyFocusRequester targets
    // this focusable node and can move keyboard focus into the list. Everything else is passed
    // straight through from state and the view model.
    PenjualanHistoryList(
        historyList = state.historyList,
        onSelect = { index -> onHistoryApplied(viewModel, onDismiss, index) },
        onClose = {
            viewModel.resetTransaction()
            onDismiss()
        },
        modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(historyFocusRequester)
                    .focusable(),
        onEdit = { index -> onHistoryEdited(viewModel, onDismiss, index) },
        onDelete = viewModel::deleteHistory,
        onReprint = viewModel::reprintHistory,
        onUndelete = viewModel::undeleteHistory,
        isServer = state.historySourceIsServer,
        dateFilter = state.historyDateFilter,
        dateOptions = state.historyDateOptions,
        onDateFilterChange = viewModel::onHistoryDateFilterChange,
        startDate = state.historyStartDate,
        endDate = state.historyEndDate,
        onStartDateChange = viewModel::onHistoryStartDateChange,
        onEndDateChange = viewModel::onHistoryEndDateChange,
        onSearchQueryChange = viewModel::onHistorySearchQueryChange,
        onSearchCategoryChange = viewModel::onHistorySearchCategoryChange,
        searchQuery = state.historySearchQuery,
        searchCategory = state.historySearchCategory,
        searchCategories = state.historySearchCategories,
        details = state.historyDetails,
        onLoadDetail = viewModel::loadHistoryDetail,
        onSourceChange = viewModel::setHistorySourceFilter,
    )
}

// Content of the customer sheet.
@Composable
private fun CustomerSheetContent(viewModel: PenjualanViewModel) {
    // The sheet's close callback is the view model's closeAddCustomer, so closing the customer
    // screen dismisses this sheet.
    CustomerScreen(viewModel::closeAddCustomer, false)
}
