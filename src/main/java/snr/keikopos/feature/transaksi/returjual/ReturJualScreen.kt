/*
 * Renders the sales-return screen, where a cart of returned items is built and saved and the saved
 * returns can be browsed. ReturJualScreen owns one ReturJualViewModel and reads its state on every
 * recomposition. Each section below reads that state and passes user actions to view-model
 * methods; only the scanner flag and the raw text of the qty and price fields are kept locally.
 * state.showList chooses between entry and history: wide screens swap the body layout, while
 * narrow screens open the history as a bottom sheet over the entry layout. Focus moves between
 * fields through a focus target set in the state and handled by an effect here, and Escape, F5 and
 * Insert are caught by a preview key handler on the body before any field sees them.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CommonUiDimens
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.ReturJualHeadModel
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import snr.keikopos.global.formatCurrency
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Surface
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CurrencyText
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatNumber
import snr.keikopos.global.numberFieldText
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextDecoration
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.feature.transaksi.HistoryFilterBar
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal

/**
 * Sales-return screen: wires up state, focus handling, effects and dialogs.
 */
@Composable
fun ReturJualScreen(
    onBack: () -> Unit
) {
    // The repository switcher is read from a composition local, so whichever provider sits above
    // this screen decides the data source.
    val db = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // Keyed on db only: switching the repository builds a fresh view model and drops the current
    // cart and history state, while a different sessionManager alone does not rebuild it.
    val viewModel = remember(db) { ReturJualViewModel(db, sessionManager) }
    // This snapshot is what every lambda created in this composition sees; because those lambdas
    // are recreated on each recomposition, they always act on the latest state.
    val state = viewModel.state
    // Reading the delegated state here makes the whole screen recompose when the width class
    // changes, which decides below whether the history sheet is shown.
    val isWideScreen by AppState.isWideScreenState()

    // === BACK HANDLER ===
    snr.keikopos.util.BackHandler(enabled = true) {
        // The same two-way choice is made by Escape in onKeyEvent and by the top bar arrow, so a
        // change to one of the three should be made to all of them.
        if (state.showList) {
            // 1. Jika lagi di History -> Balik ke Input
            viewModel.toggleView()
        } else {
            // 2. Jika lagi di Input -> Keluar Halaman
            onBack()
        }
    }

    // One host for the screen, shared by the toast effect that shows messages and the SnackbarHost
    // that draws them.
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope lives as long as the screen is composed and is passed down to launch loadHistory
    // when the history is refreshed.
    val scope = rememberCoroutineScope()

    // FOCUS MANAGEMENT
    val barcodeFocus = remember { FocusRequester() }
    // Each requester is attached by a modifier to one field, or to the body box for mainFocus;
    // requestFocus is only called from the effects below, once the target has had time to compose.
    val qtyFocus = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    val mainFocus = remember { FocusRequester() }
    // The scanner flag is kept as a MutableState so the body can open the scanner through
    // setShowScanner while this composable reads and clears it through the delegate below; both
    // act on the same state.
    val showScannerState = remember { mutableStateOf(false) }
    var showScanner by showScannerState

    // Runs each time the view model asks for a new focus target; the matching field gets focus
    // only when a hardware keyboard is reported, and otherwise focus stays where it is.
    LaunchedEffect(state.focusRequesterTarget) {
        when (state.focusRequesterTarget) {
            // Each branch maps one FocusTarget value to its requester; None, null or any other
            // value matches the else branch and moves nothing.
            ReturJualState.FocusTarget.Barcode -> if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
            ReturJualState.FocusTarget.Qty -> if (AppState.isHardwareKeyboardAvailable()) qtyFocus.requestFocus()
            ReturJualState.FocusTarget.Harga -> if (AppState.isHardwareKeyboardAvailable()) hargaFocus.requestFocus()
            ReturJualState.FocusTarget.Satuan -> if (AppState.isHardwareKeyboardAvailable()) satuanFocus.requestFocus()
            else -> {}
        }
        // LaunchedEffect restarts only when its key changes, so after a real target is handled
        // resetFocus is called; a later request for the same field then counts as a change again
        // instead of being ignored.
        if (state.focusRequesterTarget != ReturJualState.FocusTarget.None && state.focusRequesterTarget != null) viewModel.resetFocus()
    }

    // Recreated on every recomposition, so it reads the current state.showList. Returning true
    // consumes the key; false lets it travel on to the focused field.
    val onKeyEvent: (KeyEvent) -> Boolean = { keyEvent ->
        if (keyEvent.type == KeyEventType.KeyDown) {
            when (keyEvent.key) {
                Key.Escape -> {
                    if (state.showList) {
                        viewModel.toggleView()
                    } else {
                        onBack()
                    }
                    // Escape is consumed in both modes, so the fields' own handleKeyEvent handlers
                    // never receive it.
                    true
                }
                Key.F5 -> {
                    // F5 opens the item search only in entry mode, but it is consumed in history
                    // mode as well, so it does nothing there.
                    if (!state.showList) viewModel.openFindBarang()
                    true
                }
                Key.Insert -> {
                    // In history mode Insert takes the same toggleView path as the "INPUT BARU"
                    // button; in entry mode it calls newTransaction instead.
                    if (state.showList) viewModel.toggleView()
                    else viewModel.newTransaction()
                    true
                }
                else -> false
            }
        } else false
    }

    // Keyed on the message text: a new message cancels the effect still running, which takes down
    // the snackbar being shown, and then shows the new one.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            // showSnackbar suspends until the snackbar is dismissed or times out, so the message
            // is cleared only after it has been seen. Raising the same text again before then
            // changes no key and shows nothing new.
            viewModel.consumeToast()
        }
    }

    // Moves focus each time the mode flips: to the body box in history mode, so its key handler
    // keeps receiving keys, and to the barcode field in entry mode.
    LaunchedEffect(state.showList) {
        if (state.showList) {
            // The 300 ms wait gives the switched layout, or the bottom sheet on narrow screens,
            // time to compose before a requester is used.
            delay(300)
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        } else {
            delay(300)
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        }
    }

    // On narrow screens the body keeps its entry layout whatever showList is, so history is shown
    // only through this sheet, drawn on top of it; closing the sheet calls toggleView.
    if (!isWideScreen && state.showList) {
        ReturJualHistoryMobileSheet(state, viewModel, { viewModel.toggleView() })
    }

    // The transparent container lets whatever is drawn behind this screen show through the
    // Scaffold.
    Scaffold(
        topBar = { ReturJualTopBar(state, viewModel, onBack) },
        snackbarHost = { ReturJualSnackbarHost(snackbarHostState, state) },
        containerColor = Color.Transparent,
        content = { padding ->
            ReturJualScreenContent(
                state, viewModel, AppState.isWideScreenState(), mainFocus,
                barcodeFocus, qtyFocus, hargaFocus, satuanFocus, showScannerState, onKeyEvent, padding, scope
            )
        }
    )

    // Always composed; its visibility comes from showFindBarangModal, it is given the selected
    // location, and a picked item goes through selectBarang.
    FindBarangModal(
        visible = state.showFindBarangModal,
        currentLokasi = state.selectedLokasi,
        onClose = { viewModel.closeFindBarang() },
        onSelect = { barang -> selectBarang(viewModel, barang) }
    )

    // Always composed as well; everything it shows comes from state.authState, and each callback
    // is a reference to a view-model method.
    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth
    )

    // The scanner is composed only while the flag is set. onScan passes a setter lambda so that
    // scanResult can close the scanner without owning the state.
    if (showScanner) {
        ScannerDialog(
            onDismiss = { showScanner = false },
            onScan = { code -> scanResult(viewModel, showScanner = { showScanner = it }, code = code) }
        )
    }
}

// This part of the return-sales screen builds its top bar: the gradient bar, the title,
// the back or list navigation icon, and the action button with the spacer after it.
@Composable
private fun ReturJualTopBar(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onBack: () -> Unit
) {
    CommonTopBarGradient {
        // The bar itself is transparent (see its colors below), so the background drawn by
        // CommonTopBarGradient shows through it.
        TopAppBar(
            title = {
                Column {
                    // The title follows the mode; in entry mode a second line below it shows the
                    // current transaction number from returHead.noTrx.
                    Text(
                        text = if (state.showList) "Riwayat Retur Jual" else "Retur Jual",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    if (!state.showList) {
                        Text(
                            text = state.returHead.noTrx,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            },
            navigationIcon = {
                IconButton(onClick = { 
                    if (state.showList) viewModel.toggleView()
                    else onBack() 
                }) {
                    // The arrow makes the same history-or-leave choice as the back handler and
                    // Escape.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                }
            },
            actions = {                    
                if (state.showList) {
                    // Both action buttons call toggleView; only the label and icon change with the
                    // mode, "INPUT BARU" in history and "RIWAYAT" in entry.
                    CommonCompactOutlinedButton(
                        text = "INPUT BARU",
                        onClick = { viewModel.toggleView() },
                        icon = Icons.Default.Add
                    )
                } else {
                    CommonCompactOutlinedButton(
                        text = "RIWAYAT",
                        onClick = { viewModel.toggleView() },
                        icon = Icons.AutoMirrored.Filled.List
                    )
                }
                Spacer(Modifier.width(CommonUiDimens.spacingSm))
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
    }
}

// Snackbar host and content for the retur jual screen,
// and the handlers that delete, restore and expand history entries.

@Composable
private fun ReturJualSnackbarContent(
    state: ReturJualState,
    data: SnackbarData,
) {
    // The level is read from the state at the moment the snackbar is drawn, not from the state in
    // which the message was raised.
    CustomToastSnackbar(data, state.toastLevel)
}

@Composable
private fun ReturJualSnackbarHost(
    snackbarHostState: SnackbarHostState,
    state: ReturJualState,
) {
    // The default snackbar is replaced by the custom toast, which gets the screen state so it can
    // read the toast level.
    SnackbarHost(
        hostState = snackbarHostState,
        snackbar = { data -> ReturJualSnackbarContent(state = state, data = data) },
    )
}

/**
 * Thin wrappers, so the wide history list and the mobile sheet call the same view-model entry
 * points for delete, restore and expand.
 */
private fun onDeleteHistory(viewModel: ReturJualViewModel, head: ReturJualHeadModel) {
    viewModel.deleteHistory(head)
}

private fun onUndeleteHistory(viewModel: ReturJualViewModel, head: ReturJualHeadModel) {
    viewModel.undeleteHistory(head)
}

private fun onHistoryExpand(viewModel: ReturJualViewModel, key: String) {
    viewModel.onHistoryExpand(key)
}

// Screen body inside a padded, focusable box: on wide screens either the history list or the
// input/cart and info/summary columns side by side; on narrow screens all sections stacked.
@Composable
private fun ReturJualScreenContent(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    isWideScreenState: State<Boolean>,
    mainFocus: FocusRequester,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    showScannerState: MutableState<Boolean>,
    onKeyEvent: (KeyEvent) -> Boolean,
    padding: PaddingValues,
    scope: CoroutineScope,
) {
    // Modifier order matters: the requester and the preview handler sit on the same box, and
    // focusable() makes the box itself a focus target, so mainFocus can take focus and keys reach
    // onKeyEvent even when no field is focused.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable()
    ) {
        // Reading the State value inside this composition makes the body recompose when the width
        // class changes.
        val isWideScreen = isWideScreen(isWideScreenState)

        // Narrow layout: info, entry, cart and summary stacked in one column; this branch never
        // checks showList.
        if (!isWideScreen) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                horizontalAlignment = Alignment.Start
            ) {
                ReturJualInfoSection(state, viewModel)

                ReturJualInputSection(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hargaFocus = hargaFocus,
                    satuanFocus = satuanFocus,
                    isWideScreen = false,
                    onShowScanner = { setShowScanner(showScannerState, true) }
                )

                // weight(1f) gives the cart all the height the other sections leave free, so the
                // cart list scrolls while the sections around it keep their size.
                ReturJualCartSection(
                    state = state,
                    viewModel = viewModel,
                    modifier = Modifier.weight(1f)
                )

                ReturJualSummarySection(state, viewModel)
            }
        } else {
            when {
                // Wide history replaces the whole body; a null historyResult becomes an empty
                // list, which shows the "Belum ada retur jual" line.
                state.showList -> {
                    ReturJualHistoryList(
                        headers = state.historyResult?.items.orEmpty(),
                        modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                        onHeadDeleteClick = remember(viewModel) { { head -> onDeleteHistory(viewModel, head) } },
                        onHeadUndeleteClick = remember(viewModel) { { head -> onUndeleteHistory(viewModel, head) } },
                        dateFilter = state.historyDateFilter,
                        dateFilterOptions = state.historyDateOptions,
                        onDateFilterSelected = remember(viewModel) { viewModel::onDateFilterChange },
                        startDate = state.historyStartDate,
                        endDate = state.historyEndDate,
                        onStartDateSelected = remember(viewModel) { viewModel::onStartDateChange },
                        onEndDateSelected = remember(viewModel) { viewModel::onEndDateChange },
                        searchTerm = state.searchTerm,
                        onSearchTermChange = remember(viewModel) { viewModel::onSearchTermChange },
                        onRefresh = remember(scope, viewModel) {
                            { scope.launch { viewModel.loadHistory() }; Unit }
                        },
                        expandedNoTrx = state.expandedNoTrx,
                        expandedDetails = state.expandedDetails,
                        onExpandedDetail = remember(viewModel) { { noTrx: String -> onHistoryExpand(viewModel, noTrx) } },
                        totalSum = state.totalSum
                    )
                }
                else -> Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                    verticalAlignment = Alignment.Top
                ) {
                    // Two columns split 2:1 after the gap; for example, 906 dp of width with a 6
                    // dp gap gives 600 dp to entry and cart, and 300 dp to info and summary.
                    Column(
                        modifier = Modifier.weight(2f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                        horizontalAlignment = Alignment.Start
                    ) {
                        ReturJualInputSection(
                            state = state,
                            viewModel = viewModel,
                            barcodeFocus = barcodeFocus,
                            qtyFocus = qtyFocus,
                            hargaFocus = hargaFocus,
                            satuanFocus = satuanFocus,
                            isWideScreen = true,
                            onShowScanner = { setShowScanner(showScannerState, true) }
                        )

                        ReturJualCartSection(
                            state = state,
                            viewModel = viewModel,
                            modifier = Modifier.weight(1f)
                        )
                    }

                    // The right column holds only the info card and the payment summary.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                        horizontalAlignment = Alignment.Start
                    ) {
                        ReturJualInfoSection(state, viewModel)
                        ReturJualSummarySection(state, viewModel)
                    }
                }
            }
        } // else (landscape)
    } // Box
}

@Composable
private fun ReturJualCartContent(
    state: ReturJualState,
    viewModel: ReturJualViewModel
) {
    // An empty cart shows a centred "Keranjang Kosong" text instead of an empty list.
    if (state.cartItems.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Keranjang Kosong", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Every callback captures the row's position, so the view model addresses cart lines
            // by index, not by item.
            itemsIndexed(
                items = state.cartItems
            ) { index, item ->
                Box(modifier = Modifier.fillMaxWidth()) {
                    ReturJualCartItemRow(
                        item = item,
                        onSwipe = { viewModel.onSwipeItem(index) },
                        onRemove = { viewModel.removeItem(index) },
                        onDragStart = { viewModel.onDragStart(index) },
                        onDrag = { offset ->
                            viewModel.onDrag(index, offset)
                        },
                        onDragStop = { viewModel.onDragStop(index) },
                        onItemClick = {
                            viewModel.onItemPriceClick(index)
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun ReturJualSummaryContent(state: ReturJualState) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "TOTAL RETUR", 
            color = Color.White, 
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = formatCurrency(state.grandTotal), 
            color = Color.White, 
            style = MaterialTheme.typography.headlineSmall, 
            fontWeight = FontWeight.ExtraBold
        )
    }
}

@Composable
fun ReturJualSummarySection(state: ReturJualState, viewModel: ReturJualViewModel) {
    // Payment block: the total, a cash or non-cash tab, the bank when paying by card, and the save
    // button.
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            color = MaterialTheme.colorScheme.primary
        ) {
            Row(
                modifier = Modifier.padding(CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onPrimary keeps both texts readable on the primary-coloured surface.
                val contentColor = MaterialTheme.colorScheme.onPrimary
                Text(
                    text = "TOTAL RETUR",
                    style = MaterialTheme.typography.labelMedium,
                    color = contentColor,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    modifier = Modifier.offset(y = (-4).dp)
                )

                // The amount shown is state.totalBayar, formatted by CurrencyText.
                CurrencyText(
                    amount = state.totalBayar,
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold
                    ),
                    color = contentColor
                )
            }
        }

        // The selected tab key decides between cash and card payment
        ModernTab(
            tabs = listOf(
                ModernTabItem(id = "tunai", title = "Tunai", icon = Icons.Default.Payments),
                ModernTabItem(id = "non_tunai", title = "Non-Tunai", icon = Icons.Default.CreditCard)
            ),
            selectedId = if (state.isCardPayment) "non_tunai" else "tunai",
            onTabSelected = { id -> viewModel.toggleCardPayment(id == "non_tunai") },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            false,
            true
        )

        // The bank choice appears only while isCardPayment is true; picking the "non_tunai" tab
        // calls toggleCardPayment(true), and "tunai" calls it with false.
        if (state.isCardPayment) {
            // A bank that is still null is shown as an empty selection; the choices come from
            // viewModel.availableBanks.
            CommonExposedDropdown(
                label = "Bank (EDC)",
                selectedValue = state.returHead.bank ?: "",
                onValueChange = viewModel::onBankChange,
                options = viewModel.availableBanks,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Saving is allowed only with at least one cart line; isSaving switches the button into
        // its loading look.
        CommonPrimaryButton(
            text = "SIMPAN TRANSAKSI",
            onClick = viewModel::saveTransaction,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.cartItems.isNotEmpty(),
            isLoading = state.isSaving
        )
    }
}

// Input section of the return-sale screen: the location, barcode and item name fields,
// then unit, quantity, price and the add buttons, with separate layouts for wide and
// narrow screens.
@Composable
private fun ReturJualInputSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    isWideScreen: Boolean,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    onShowScanner: () -> Unit
) {
    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
        // Wide screens put location, barcode and item name on one row; narrow screens drop the
        // name field and show the name as text further down.
        if (isWideScreen) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The location picker appears only when there is more than one location. Without
                // it, barcode and name split 0.6:1.4, so 30% and 70% of the row; with it, the
                // split is 10%, 30% and 70%.
                if (state.listLokasi.size > 1) {
                    CommonExposedDropdown(
                        selectedValue = state.selectedLokasi,
                        onValueChange = viewModel::onSelectLokasi,
                        options = state.listLokasi.map { it.kode },
                        label = "Lok",
                        fontSize = 14,
                        modifier = Modifier.weight(0.2f)
                    )
                }
                // Its own preview handler runs after the body box's handler, because preview
                // events pass down from the ancestors first; Escape, F5 and Insert are therefore
                // already consumed before handleKeyEvent sees them.
                CommonCompactOutlinedInput(
                    value = state.inputKodeBrg,
                    onValueChange = viewModel::onInputBarcodeChanged,
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(0.6f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(viewModel::handleKeyEvent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        viewModel.checkBarang()
                        viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty)
                    }),
                    trailingIcon = { IconButton(onClick = onShowScanner) { Icon(Icons.Default.LocalOffer, contentDescription = "Scan") } }
                )
                // Display only: the field shows the selected item's name, is read-only and drops
                // any edits.
                CommonCompactOutlinedInput(
                    value = state.selectedBarang?.nama ?: "",
                    onValueChange = { },
                    label = "Nama Barang",
                    readOnly = true,
                    modifier = Modifier.weight(1.4f)
                )
            }
        } else {
            // MOBILE
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // On the narrow row, location and barcode split 0.35:1, so about 26% and 74% of
                // the width.
                if (state.listLokasi.size > 1) {
                    CommonExposedDropdown(
                        selectedValue = state.selectedLokasi,
                        onValueChange = viewModel::onSelectLokasi,
                        options = state.listLokasi.map { it.kode },
                        label = "Lok",
                        fontSize = 14,
                        modifier = Modifier.weight(0.35f)
                    )
                }
                // Same barcode behaviour as the wide field: Next runs checkBarang and then asks
                // for focus on Qty.
                CommonCompactOutlinedInput(
                    value = state.inputKodeBrg,
                    onValueChange = viewModel::onInputBarcodeChanged,
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(viewModel::handleKeyEvent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        viewModel.checkBarang()
                        viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty)
                    }),
                    trailingIcon = {
                        IconButton(onClick = onShowScanner) {
                            Icon(Icons.Default.LocalOffer, contentDescription = "Scan")
                        }
                    }
                )
            }
        }

        // Unit, qty and price appear only once an item is selected.
        if (state.selectedBarang != null) {
            // The narrow layout has no item name field, so the name is shown here
            if (!isWideScreen) {
                Text(
                    text = state.selectedBarang?.nama ?: "",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                )
            }
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            // Both layouts show the typed text while it still reads as the value, so "0,5" can be typed.
            val qtyRaw = remember { mutableStateOf("") }
            val hargaRaw = remember { mutableStateOf("") }
            if (isWideScreen) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Unit choices are the item's base unit followed by the multi-price units,
                    // with blanks removed and duplicates merged. For example, base "PCS" with
                    // multi-price units "PCS", "BOX" and null gives ["PCS", "BOX"].
                    CommonExposedDropdown(
                        selectedValue = state.satuan2 ?: "",
                        onValueChange = viewModel::onSatuanChange,
                        options = (listOf(state.selectedBarang?.satuan ?: "") + state.listMultiPrice.map { it.satuan ?: "" }).filter { it.isNotBlank() }.distinct(),
                        label = "Satuan",
                        modifier = Modifier.weight(0.4f),
                        focusRequester = satuanFocus,
                        onNext = {
                            viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty)
                        }
                    )
                    // A quantity of 0.0 renders as an empty field instead of "0", unless "0" was
                    // typed. The raw typed text goes to the view model, which owns parsing.
                    CommonCompactOutlinedInput(
                        value = numberFieldText(qtyRaw.value, state.inputQty),
                        onValueChange = { qtyRaw.value = it; viewModel.onInputQtyChanged(it) },
                        label = "Qty",
                        modifier = Modifier
                            .weight(0.3f)
                            .focusRequester(qtyFocus)
                            .onPreviewKeyEvent(viewModel::handleKeyEvent),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Harga) }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )
                    // Done on the price field adds the line, the same as the TAMBAH button beside
                    // it.
                    CommonCompactOutlinedInput(
                        value = numberFieldText(hargaRaw.value, state.inputHarga),
                        onValueChange = { hargaRaw.value = it; viewModel.onInputHargaChanged(it) },
                        label = "Harga Retur",
                        modifier = Modifier
                            .weight(0.5f)
                            .focusRequester(hargaFocus)
                            .onPreviewKeyEvent(viewModel::handleKeyEvent),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.addItem() }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )
                    // A fixed 56 dp height for the button on the wide row.
                    CommonCompactButton(
                        text = "TAMBAH",
                        icon = Icons.Default.Add,
                        onClick = { viewModel.addItem() },
                        modifier = Modifier.height(56.dp)
                    )
                }
            } else {
                // Narrow layout spreads the fields over two rows: unit and qty (1:0.7) first, then
                // price with a round add button.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CommonExposedDropdown(
                        selectedValue = state.satuan2 ?: "",
                        onValueChange = viewModel::onSatuanChange,
                        options = (listOf(state.selectedBarang?.satuan ?: "") + state.listMultiPrice.map { it.satuan ?: "" }).filter { it.isNotBlank() }.distinct(),
                        label = "Satuan",
                        modifier = Modifier.weight(1f),
                        focusRequester = satuanFocus,
                        onNext = {
                            viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty)
                        }
                    )
                    // Same qty field as on the wide row: raw text is kept locally, then forwarded
                    // to the view model; Next moves to the price field.
                    CommonCompactOutlinedInput(
                        value = numberFieldText(qtyRaw.value, state.inputQty),
                        onValueChange = { qtyRaw.value = it; viewModel.onInputQtyChanged(it) },
                        label = "Qty",
                        modifier = Modifier
                            .weight(0.7f)
                            .focusRequester(qtyFocus)
                            .onPreviewKeyEvent(viewModel::handleKeyEvent),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Harga) }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )
                }
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The price field takes the width left of the 48 dp add button, and Done adds
                    // the line.
                    CommonCompactOutlinedInput(
                        value = numberFieldText(hargaRaw.value, state.inputHarga),
                        onValueChange = { hargaRaw.value = it; viewModel.onInputHargaChanged(it) },
                        label = "Harga Retur",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(hargaFocus)
                            .onPreviewKeyEvent(viewModel::handleKeyEvent),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.addItem() }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )
                    // Calls the same addItem as Done on the price field.
                    CommonIconButton(
                        icon = Icons.Default.AddCircle,
                        onClick = { viewModel.addItem() },
                        contentDescription = "Tambah",
                        tint = MaterialTheme.colorScheme.primary,
                        size = 48.dp
                    )
                }
            }
        }
    }
}

/**
 * Reads the value during composition, so the caller recomposes when it changes.
 */
private fun isWideScreen(isWideScreenState: State<Boolean>): Boolean = isWideScreenState.value

/**
 * Writes straight into the state held by ReturJualScreen, which is what makes the scanner dialog
 * appear.
 */
private fun setShowScanner(showScannerState: MutableState<Boolean>, value: Boolean) {
    showScannerState.value = value
}

/** An item picked in the search becomes the item being entered. */
private fun selectBarang(viewModel: ReturJualViewModel, barang: v_BarangModel) {
    // Forwards the item picked in the find-item modal to the view model.
    viewModel.onBarangSelected(barang)
}

/** A scanned code is looked up like a typed one; the scanner closes. */
private fun scanResult(viewModel: ReturJualViewModel, showScanner: (Boolean) -> Unit, code: String) {
    // The scanner is closed first; then the code goes in through onInputBarcodeChanged before
    // checkBarang, the same order the Next action uses after typing.
    showScanner(false)
    viewModel.onInputBarcodeChanged(code)
    viewModel.checkBarang()
}

/** The return number and the customer the items come back from ("000": walk-in). */
@Composable
fun ReturJualInfoSection(state: ReturJualState, viewModel: ReturJualViewModel) {
    // Expanded or collapsed as state.isCustomerInfoExpanded says; clicking the header calls
    // toggleCustomerInfo.
    CommonExpandableCard(
        title = "Informasi Umum",
        expanded = state.isCustomerInfoExpanded,
        onExpandedChange = { viewModel.toggleCustomerInfo() }
    ) {
        Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CommonCompactOutlinedInput(
                value = state.returHead.noTrx,
                onValueChange = {},
                label = "No. Transaksi",
                modifier = Modifier.fillMaxWidth(),
                readOnly = true
            )
            // Customer codes come from state.listCustomer; a change goes to onCustomerChange.
            CommonExposedDropdown(
                selectedValue = state.returHead.customer ?: "000",
                label = "Customer",
                options = state.listCustomer.map { it.kode },
                onValueChange = viewModel::onCustomerChange,
                modifier = Modifier.fillMaxWidth()
            )
            // The customer name line is drawn only when the header has a name.
            state.returHead.namaCustomer?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
fun ReturJualCartSection(state: ReturJualState, viewModel: ReturJualViewModel, modifier: Modifier = Modifier) {
    // The card fills the width, and its height comes from the modifier the caller passes in.
    CommonSurfaceCard(modifier = modifier.fillMaxWidth()) {
        ReturJualCartContent(state, viewModel)
    }
}

/**
 * One cart line: name, qty in the unit chosen, refund price and line total. A click takes the line
 * back into the input; dragging it sideways far enough, or the delete icon, removes it.
 */
@Composable
private fun ReturJualCartItemRow(
    item: ReturJualModel,
    onSwipe: () -> Unit,
    onRemove: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragStop: () -> Unit,
    onItemClick: () -> Unit
) {
    // The gesture detector is keyed on the item, so it restarts when the row shows a different
    // line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(item) {
                // A cancelled drag also calls onDragStop, so every drag that starts gets an end
                // call. Each horizontal delta in pixels is passed to onDrag.
                detectHorizontalDragGestures(
                    onDragStart = { onDragStart() },
                    onDragEnd = { onDragStop() },
                    onDragCancel = { onDragStop() },
                    onHorizontalDrag = { _, delta -> onDrag(delta) }
                )
            }
            .clickable(onClick = onItemClick)
            .padding(horizontal = CommonUiDimens.spacingMd, vertical = CommonUiDimens.spacingXs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(item.namaBarang ?: item.kodeBarang.orEmpty(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            // qty and harga are kept per base unit and converted for display. With konversi 12,
            // qty 24 and harga 1,000, the row shows "2 BOX × 12,000".
            Text(
                "${formatNumber((item.qty ?: 0.0) / item.konversi)} ${item.satuan.orEmpty()} × ${formatCurrency((item.harga ?: 0.0) * item.konversi)}",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The line total shown is subHarga as stored; it is not recomputed here, and a null shows
        // as zero.
        Text(formatCurrency(item.subHarga ?: 0.0), fontWeight = FontWeight.Bold)
        // Delete icon for the line; its click calls onRemove.
        IconButton(onClick = onRemove) { ReturJualScreenIcons.removeCartItemIcon() }
    }
    // The divider follows every row, including the last.
    HorizontalDivider()
}

/** The history as a sheet on narrow screens; closing it goes back to the input. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReturJualHistoryMobileSheet(state: ReturJualState, viewModel: ReturJualViewModel, onClose: () -> Unit) {
    // This scope belongs to the sheet, so a refresh in progress is cancelled when the sheet leaves
    // composition.
    val scope = rememberCoroutineScope()
    // show is always true; the caller decides visibility by composing this function only in narrow
    // history mode.
    CommonManagedModalBottomSheet(show = true, onDismiss = onClose) {
        // Unlike the wide list, these callbacks are new lambdas on every recomposition.
        ReturJualHistoryList(
            headers = state.historyResult?.items.orEmpty(),
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(CommonUiDimens.spacingMd),
            onHeadDeleteClick = { onDeleteHistory(viewModel, it) },
            onHeadUndeleteClick = { onUndeleteHistory(viewModel, it) },
            dateFilter = state.historyDateFilter,
            dateFilterOptions = state.historyDateOptions,
            onDateFilterSelected = viewModel::onDateFilterChange,
            startDate = state.historyStartDate,
            endDate = state.historyEndDate,
            onStartDateSelected = viewModel::onStartDateChange,
            onEndDateSelected = viewModel::onEndDateChange,
            searchTerm = state.searchTerm,
            onSearchTermChange = viewModel::onSearchTermChange,
            onRefresh = { scope.launch { viewModel.loadHistory() } },
            expandedNoTrx = state.expandedNoTrx,
            expandedDetails = state.expandedDetails,
            onExpandedDetail = { onHistoryExpand(viewModel, it) },
            totalSum = state.totalSum
        )
    }
}

/**
 * The saved returns of the period: search, period (a custom one with its dates), and per return
 * its number, customer, date and total, dimmed and struck through when deleted. [onHeadDeleteClick]
 * deletes a live return, [onHeadUndeleteClick] restores a deleted one; a click on a row shows its
 * lines. [totalSum] is the total of the live returns listed.
 */
@Composable
fun ReturJualHistoryList(
    headers: List<ReturJualHeadModel>,
    modifier: Modifier = Modifier,
    onHeadDeleteClick: (ReturJualHeadModel) -> Unit,
    onHeadUndeleteClick: (ReturJualHeadModel) -> Unit,
    dateFilter: String,
    dateFilterOptions: List<String>,
    onDateFilterSelected: (String) -> Unit,
    startDate: String,
    endDate: String,
    onStartDateSelected: (String) -> Unit,
    onEndDateSelected: (String) -> Unit,
    searchTerm: String,
    onSearchTermChange: (String) -> Unit,
    onRefresh: () -> Unit,
    expandedNoTrx: String?,
    expandedDetails: Map<String, List<ReturJualModel>>,
    onExpandedDetail: (String) -> Unit,
    totalSum: Double
) {
    // The list takes all height left between the filter bar and the total row.
    CommonSurfaceCard(modifier = modifier) {
        Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // Arguments are passed by position in HistoryFilterBar's parameter order, with the
            // search icons taken from ReturJualHistoryIcons.
            HistoryFilterBar(
                searchTerm, onSearchTermChange, onRefresh, dateFilter, dateFilterOptions, onDateFilterSelected,
                startDate, endDate, onStartDateSelected, onEndDateSelected,
                ReturJualHistoryIcons.searchFieldIcon, ReturJualHistoryIcons.searchButtonIcon,
                placeholder = "Cari No. Retur / Customer"
            )
            HorizontalDivider()
            LazyColumn(Modifier.weight(1f)) {
                // noTrx is the LazyColumn key, so each return number must appear only once in
                // headers.
                items(headers, key = { it.noTrx }) { head ->
                    val expanded = expandedNoTrx == head.noTrx
                    // A click hands the return number to onExpandedDetail; deleted returns are
                    // drawn at half opacity.
                    Row(
                        Modifier.fillMaxWidth().clickable { onExpandedDetail(head.noTrx) }
                            .graphicsLayer { alpha = if (head.isDeleted) 0.5f else 1f }
                            .padding(vertical = CommonUiDimens.spacingXs),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                // A deleted return's number is shown in the error colour and
                                // struck through, with a DELETED badge beside it.
                                Text(
                                    head.noTrx, fontWeight = FontWeight.Bold,
                                    color = if (head.isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                    textDecoration = if (head.isDeleted) TextDecoration.LineThrough else null
                                )
                                if (head.isDeleted) BadgeBox(text = "DELETED", color = MaterialTheme.colorScheme.error)
                            }
                            // Falls back from the customer name to the customer code, and then to
                            // "-".
                            Text(head.namaCustomer ?: head.customer ?: "-", style = MaterialTheme.typography.bodyMedium)
                            Text(formatDateTimeString(head.tanggal ?: ""), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // head.total is shown for every row, deleted or not.
                        Text(formatCurrency(head.total), fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 8.dp))
                        // Each row offers one action, based on isDeleted: restore for a deleted
                        // return, delete for a live one.
                        if (head.isDeleted) {
                            IconButton(onClick = { onHeadUndeleteClick(head) }) { ReturJualHistoryIcons.restoreIcon() }
                        } else {
                            IconButton(onClick = { onHeadDeleteClick(head) }) { ReturJualHistoryIcons.deleteIcon() }
                        }
                    }
                    // Only one return can be open at a time, since expandedNoTrx is a single
                    // number.
                    if (expanded) {
                        val details = expandedDetails[head.noTrx].orEmpty()
                        Column(Modifier.fillMaxWidth().padding(start = CommonUiDimens.spacingMd, bottom = CommonUiDimens.spacingXs)) {
                            // Until lines for this number arrive in expandedDetails, the open row
                            // shows "Memuat..."; an empty list shows the same text.
                            if (details.isEmpty()) Text("Memuat...", style = MaterialTheme.typography.labelSmall)
                            details.forEach { d ->
                                Row(Modifier.fillMaxWidth()) {
                                    Text(d.namaBarang ?: d.kodeBarang.orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                                    // Quantities are converted back to the line's unit, as in the
                                    // cart: qty 24 with konversi 12 shows as 2.
                                    Text("${formatNumber((d.qty ?: 0.0) / d.konversi)} ${d.satuan.orEmpty()}", Modifier.width(80.dp), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.End)
                                    Text(formatCurrency(d.subHarga ?: 0.0), Modifier.width(100.dp), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.End)
                                }
                            }
                        }
                    }
                    HorizontalDivider()
                }
                // When there are no returns, a single message item is added to the list.
                if (headers.isEmpty()) {
                    item { Text("Belum ada retur jual", modifier = Modifier.padding(CommonUiDimens.spacingMd)) }
                }
            }
            // The footer total shows totalSum as passed in; it is not summed from the rows here.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("TOTAL", fontWeight = FontWeight.Bold)
                Text(formatCurrency(totalSum), fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
