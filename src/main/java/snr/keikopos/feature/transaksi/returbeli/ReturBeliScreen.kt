/*
 * Builds the ReturBeli screen in Jetpack Compose. ReturBeliScreen creates a ReturBeliViewModel,
 * reads its state on every recomposition and passes that state down to stateless section
 * composables. User actions from text fields, keys, the scanner and dialogs go back up as
 * view-model calls. The layout depends on AppState's wide-screen flag: wide screens swap between
 * the history list and an input/cart column beside an info/summary column, while narrow screens
 * stack the sections and open the history in a bottom sheet. Focus moves in a round trip: the view
 * model sets focusRequesterTarget, an effect here requests focus on the matching FocusRequester
 * and then calls resetFocus. Toast messages follow a similar show-then-consumeToast cycle through
 * a snackbar host.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.util.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonSurfaceCard
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.models.v_BarangModel
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonIconButton
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatNumber
import snr.keikopos.global.numberFieldText
import snr.keikopos.global.toDoubleLocale
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import snr.keikopos.global.formatCurrency
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.ReturBeliHeadModel
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonPrimaryButton
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.models.ReturBeliDetailModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.feature.transaksi.HistoryFilterBar
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal

/**
 * Root composable of the screen. onBack is called when Back, Escape or the top bar's back icon is
 * used while the input form, not the history, is showing.
 */
@Composable
fun ReturBeliScreen(
    onBack: () -> Unit
) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // The view model is remembered with repositorySwitcher as its only key, so it is rebuilt, with
    // fresh state, only when that value changes. A new sessionManager alone does not rebuild it,
    // and the first one stays captured.
    val viewModel = remember(repositorySwitcher) { ReturBeliViewModel(repositorySwitcher,sessionManager) }
    // Every section below receives this same state object and only reads from it; changes to it go
    // through viewModel calls.
    val state = viewModel.state
    // A State<Boolean>. It is read with .value here to decide on the history sheet and is handed
    // unread to ReturBeliScreenContent, which reads it itself.
    val isWideScreen = AppState.isWideScreenState()

    // System back mirrors Escape and the top bar's back icon: from the history it returns to the
    // input form via toggleView, and from the input form it leaves the screen. With enabled =
    // true, back is always intercepted while this screen is composed.
    BackHandler(enabled = true) { if (state.showList) viewModel.toggleView() else onBack() }

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Each requester is remembered for the screen's lifetime and is attached by a focusRequester
    // modifier further down. A requester can only take focus while its field is composed, and the
    // qty, harga and satuan fields exist only while an item is selected.
    val barcodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    // Attached to the outer focusable Box in ReturBeliScreenContent, which also carries the
    // screen-wide key handler. It is given focus after switching to the history.
    val mainFocus = remember { FocusRequester() } // For KeyEvent Dispatcher

    // Screen-local flag, not view-model state. When true, ScannerDialog is composed. The scanner
    // icons set it, and it is cleared on dismiss or after a scan.
    val showScanner = remember { mutableStateOf(false) }

    // --- FOCUS MANAGEMENT ---
    LaunchedEffect(state.focusRequesterTarget) {
        // Restarted whenever the target changes. Focus is moved only when AppState reports a
        // hardware keyboard; otherwise the effect falls through to the reset.
        when (state.focusRequesterTarget) {
            ReturBeliState.FocusTarget.Barcode -> if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
            ReturBeliState.FocusTarget.Qty -> if (AppState.isHardwareKeyboardAvailable()) qtyFocus.requestFocus()
            ReturBeliState.FocusTarget.Harga -> if (AppState.isHardwareKeyboardAvailable()) hargaFocus.requestFocus()
            ReturBeliState.FocusTarget.Satuan -> if (AppState.isHardwareKeyboardAvailable()) satuanFocus.requestFocus()
            else -> {}
        }
        // resetFocus runs after any real target, meaning neither None nor null. A repeated request
        // for the same field restarts this effect only if the key has changed in between.
        if (state.focusRequesterTarget != ReturBeliState.FocusTarget.None && state.focusRequesterTarget != null) viewModel.resetFocus()
    }

    // Screen-wide shortcuts, installed as a preview handler on the outer Box so they run before
    // the focused field sees the key. Only KeyDown is handled. The three keys are consumed (true)
    // even when they do nothing, for example F5 while the history is shown. Every other key and
    // every KeyUp returns false and passes on. Insert leaves the history, or starts newTransaction
    // in the input form. The lambda is rebuilt each recomposition, so it always reads the current
    // state.
    val onKeyEvent = { event: KeyEvent ->
        if (event.type == KeyEventType.KeyDown) {
            when(event.key) {
                Key.F5 -> { if(!state.showList) viewModel.openFindBarang(); true }
                Key.Escape -> { if(state.showList) viewModel.toggleView() else onBack(); true }
                Key.Insert -> { if(state.showList) viewModel.toggleView() else viewModel.newTransaction(); true }
                else -> false
            }
        } else false
    }

    // Keyed on the message. showSnackbar suspends until the snackbar goes away, and then
    // consumeToast runs. If a new message arrives while one is showing, the effect is cancelled
    // and restarted: the first message's consumeToast is skipped and the new message is shown
    // instead.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { snackbarHostState.showSnackbar(it); viewModel.consumeToast() }
    }

    // Focus the barcode field when the form is shown, the main container when the list is shown
    LaunchedEffect(state.showList) {
        // Also runs once on first composition. Focus is requested only after a 300 ms delay
        // following the switch. barcodeFocus belongs to the input form and mainFocus to the outer
        // Box, and both branches still require a hardware keyboard.
        if (!state.showList) {
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        } else {
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        }
    }

    // On narrow screens the history is a modal sheet over the screen. The stacked input layout
    // underneath stays composed, because the narrow branch of ReturBeliScreenContent does not
    // check showList.
    if (!isWideScreen.value && state.showList) {
        ReturBeliHistoryMobileSheet(state, viewModel, onClose = { viewModel.toggleView() })
    }

    // The container is transparent so whatever is drawn behind the screen shows through. The top
    // bar and the snackbar host read the same state as the content.
    Scaffold(
        topBar = {
            ReturBeliTopBar(state, viewModel, onBack)
        },
        snackbarHost = {
            ReturBeliSnackbarHost(snackbarHostState,state)

        },
        containerColor = Color.Transparent
    ) { pv ->
        ReturBeliScreenContent(mainFocus,onKeyEvent,state,viewModel,scope,isWideScreen,barcodeFocus,qtyFocus,hargaFocus,satuanFocus,showScanner,pv)
    }

    // Composed on every recomposition and made visible by state.showFindBarangModal. It receives
    // the selected location code. Closing goes to closeFindBarang, and a picked v_BarangModel goes
    // to onBarangSelected through selectBarang.
    FindBarangModal(state.showFindBarangModal, state.selectedLokasi, { viewModel.closeFindBarang() }, { snr -> selectBarang(viewModel, snr) })

    // Dialog content and visibility come from state.authState. User choice, password edits,
    // confirm and dismiss each map one-to-one onto a view-model method.
    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth
    )

    // Composed only while showScanner is true. Dismissing hides it, and a scanned code goes
    // through onBarcodeScanned, which also hides it.
    if (showScanner.value) ScannerDialog({showScanner.value = false}, {code -> onBarcodeScanned(viewModel, showScanner, code) })
}

/**
 * Expandable card around the transaction number and supplier fields; its open flag is the view
 * model's isSupplierInfoExpanded. The change callback is remembered per viewModel, so the same
 * lambda instance is reused across recompositions. It flips the flag rather than applying the
 * requested value.
 */
@Composable
fun ReturBeliInfoSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {
    CommonExpandableCard(
        title = "Informasi Umum",
        expanded = state.isSupplierInfoExpanded,
        onExpandedChange = remember(viewModel) {
            { expanded -> onSupplierInfoToggle(viewModel, expanded) }
        }
    ) { ReturBeliInfoSectionContent(state, viewModel) }
}

/**
 * Card around returBeliInputContent. isWideScreen is a plain Boolean here, and both callers pass a
 * literal true or false matching their layout. onShowScanner lets the trailing scanner icon open
 * the dialog owned by ReturBeliScreen.
 */
@Composable
fun ReturBeliInputSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    isWideScreen: Boolean,
    onShowScanner: () -> Unit
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        returBeliInputContent(isWideScreen, state, viewModel, barcodeFocus, onShowScanner, satuanFocus, qtyFocus, hargaFocus)
    }
}

/**
 * Card holding the cart list. The caller's modifier carries weight(1f), so the card takes the
 * height left in its column and the list scrolls inside it.
 */
@Composable
fun ReturBeliCartSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    modifier: Modifier = Modifier
) {
    CommonSurfaceCard(modifier = modifier.fillMaxWidth()) {
        ReturBeliCartSectionContent(state, viewModel)
    }
}

/**
 * Card holding the total and the save button.
 */
@Composable
fun ReturBeliSummarySection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        returBeliSummaryContent(state, viewModel)
    }
}

// Content slot of the return-purchase screen. On wide screens it shows either the history list
// or the input/cart column next to the info/summary column; on narrow screens all sections are
// stacked in one column.
@Composable
private fun ReturBeliScreenContent(
    mainFocus: FocusRequester,
    onKeyEvent: (KeyEvent) -> Boolean,
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    scope: CoroutineScope,
    isWideScreen: State<Boolean>,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    showScanner: MutableState<Boolean>,
    padding: PaddingValues
) {
    // The Box is focusable and holds mainFocus, so it can take focus itself when the history is
    // shown. Its preview key handler sees keys before any focused descendant, such as the barcode
    // field, because preview events travel from the root down to the focused node.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable()
    ) {
        if (isWideScreen.value) {
            if (state.showList) {
                // Arguments are positional and must follow ReturBeliHistoryList's parameter order.
                // A history result that is still null shows as an empty list, which brings up the
                // "Belum ada retur beli" row. Refresh runs loadHistory in a coroutine of the
                // screen's scope, so it is cancelled if the screen leaves composition.
                ReturBeliHistoryList(
                    state.historyResult?.items ?: emptyList(),
                    Modifier
                        .fillMaxSize()
                        .padding(CommonUiDimens.spacingMd),
                    { deleteHistoryItem(viewModel, it) },
                    { undeleteHistoryItem(viewModel, it) },
                    state.historyDateFilter,
                    state.historyDateOptions,
                    viewModel::onDateFilterChange,
                    state.historyStartDate,
                    state.historyEndDate,
                    viewModel::onStartDateChange,
                    viewModel::onEndDateChange,
                    state.searchTerm,
                    viewModel::onSearchTermChange,
                    { scope.launch { viewModel.loadHistory() } },
                    state.expandedNoTrx,
                    state.expandedDetails,
                    { noTrx -> expandHistory(viewModel, noTrx) },
                    state.totalSum
                )
            } else {
                // Weights 2 and 1 give the input/cart column two thirds of the width left after
                // spacing, and the info/summary column one third.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                ) {
                    Column(
                        modifier = Modifier.weight(2f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        // true selects the single-row wide layouts inside returBeliInputContent.
                        ReturBeliInputSection(
                            state,
                            viewModel,
                            barcodeFocus,
                            qtyFocus,
                            hargaFocus,
                            satuanFocus,
                            true,
                            { showScanner.value = true }
                        )
                        // weight(1f) gives the cart all the height the input section leaves, so
                        // the cart grows and shrinks with the form above it.
                        ReturBeliCartSection(state, viewModel, Modifier.weight(1f))
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        ReturBeliInfoSection(state, viewModel)
                        ReturBeliSummarySection(state, viewModel)
                    }
                }
            }
        } else {
            // Narrow order is info, input, cart, summary. Only the cart is weighted, so the other
            // three keep their natural height and the cart takes the rest.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
            ) {
                ReturBeliInfoSection(state, viewModel)
                ReturBeliInputSection(
                    state,
                    viewModel,
                    barcodeFocus,
                    qtyFocus,
                    hargaFocus,
                    satuanFocus,
                    false,
                    { showScanner.value = true }
                )
                ReturBeliCartSection(state, viewModel, Modifier.weight(1f))
                ReturBeliSummarySection(state, viewModel)
            }
        }
    }
}

/**
 * An item picked in FindBarangModal goes straight to onBarangSelected.
 */
private fun selectBarang(viewModel: ReturBeliViewModel, barang: v_BarangModel) {
    viewModel.onBarangSelected(barang)
}

/**
 * Follows the same sequence as a typed code: the code is written into the input, then checkBarang
 * runs, as the barcode field's Next action does, and finally the scanner closes.
 */
private fun onBarcodeScanned(viewModel: ReturBeliViewModel, showScanner: MutableState<Boolean>, barcode: String) {
    viewModel.updateInputKodeBrg(barcode)
    viewModel.checkBarang()
    setShowScanner(showScanner, false)
}

/**
 * isChecked is not used; each expand or collapse request flips the view-model flag once.
 */
private fun onSupplierInfoToggle(viewModel: ReturBeliViewModel, isChecked: Boolean) {
    viewModel.toggleSupplierInfo()
}

// The transaction number field is read-only, so edits are ignored.
private fun onNoTrxChange(value: String) {
}

/**
 * Shows the transaction number read-only and a supplier picker whose options are the codes in
 * listSupplier. A null returHead.supplier is displayed as the fixed string "000", whether or not
 * that code is among the options. A pick goes to onSupplierChange.
 */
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
            onValueChange = viewModel::onSupplierChange,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Next action of the wide barcode field. The scope argument is unused, and the effect is the same
 * as checkBarangFromKeyboard on the narrow layout.
 */
private fun onKeyboardAction(viewModel: ReturBeliViewModel, scope: KeyboardActionScope) {
    viewModel.checkBarang()
}

// Input section of the return-purchase screen: location, item code, name, unit,
// quantity and price fields, and the add button. Wide screens use one row per group,
// narrow screens split unit/qty and price/add into separate rows.
@Composable
private fun returBeliInputContent(
    isWideScreen: Boolean,
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    barcodeFocus: FocusRequester,
    onShowScanner: () -> Unit,
    satuanFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester
) {
    Surface {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
            // With weights 0.2, 0.6 and 1.4, the code field gets about 27% of the weighted width,
            // the name about 64% and the location about 9%. With a single location the picker is
            // left out, and code and name split 30/70.
            if (isWideScreen) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Location picker is only shown when there is more than one location
                    if (state.listLokasi.size > 1) {
                        CommonExposedDropdown(
                            state.selectedLokasi,
                            "Lok",
                            state.listLokasi.map { it.kode },
                            viewModel::updateLokasi,
                            Modifier.weight(0.2f),
                            fontSize = 14
                        )
                    }
                    // Edits go to updateInputKodeBrg. The field's own preview handler,
                    // onBarcodeKeyEvent, only sees keys that the outer Box's handler passes on, so
                    // F5, Escape and Insert never reach it on KeyDown. Next runs checkBarang
                    // through onKeyboardAction. Supplying onNext replaces Compose's default focus
                    // move.
                    CommonCompactOutlinedInput(
                        value = state.inputKodeBrg,
                        onValueChange = viewModel::updateInputKodeBrg,
                        label = "Barcode / Nama Barang (F5)",
                        modifier = Modifier
                            .weight(0.6f)
                            .focusRequester(barcodeFocus)
                            .onPreviewKeyEvent(viewModel::onBarcodeKeyEvent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { onKeyboardAction(viewModel, this) }),
                        trailingIcon = { BarangActionButtons(onShowScanner, viewModel) }
                    )
                    // Read-only mirror of the selected item's name. It is empty while nothing is
                    // selected, and edits are dropped by onNamaBarangChange.
                    CommonCompactOutlinedInput(
                        value = state.selectedBarang?.nama ?: "",
                        onValueChange = { onNamaBarangChange(it) },
                        label = "Nama Barang",
                        modifier = Modifier.weight(1.4f),
                        readOnly = true
                    )
                }
            } else {
                // Only location and code share this row. Weights 0.35 and 1 give the picker about
                // 26% of the width when there is more than one location. The name appears below as
                // bold text instead of a field.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (state.listLokasi.size > 1) {
                        CommonExposedDropdown(
                            state.selectedLokasi,
                            "Lok",
                            state.listLokasi.map { it.kode },
                            viewModel::updateLokasi,
                            Modifier.weight(0.35f),
                            fontSize = 14
                        )
                    }
                    // Same wiring as the wide code field, except that Next goes through
                    // checkBarangFromKeyboard and the trailing icons come from QtyActionButtons.
                    CommonCompactOutlinedInput(
                        value = state.inputKodeBrg,
                        onValueChange = viewModel::updateInputKodeBrg,
                        label = "Barcode / Nama Barang (F5)",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(barcodeFocus)
                            .onPreviewKeyEvent(viewModel::onBarcodeKeyEvent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { checkBarangFromKeyboard(viewModel) }),
                        trailingIcon = { QtyActionButtons(onShowScanner, viewModel) }
                    )
                }
            }

            // Unit, qty and price inputs exist only while selectedBarang is non-null, so the
            // satuan, qty and harga focus requesters are attached only then.
            if (state.selectedBarang != null) {
                if (!isWideScreen) {
                    Text(
                        text = state.selectedBarang.nama ?: "",
                        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // Example for the unit list built next: base unit "PCS" with multi-price units
                // "BOX", "" and "PCS" gives ["PCS", "BOX"]. A null base unit becomes "" and is
                // dropped by the blank filter.
                Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

                // Base unit first, then the multi-price units, without blanks or duplicates
                val satuanOptions = (listOf(state.selectedBarang.satuan ?: "") +
                        state.listMultiPrice.map { it.satuan ?: "" })
                    .filter { it.isNotBlank() }
                    .distinct()
                // A quantity of zero is shown as an empty field rather than "0", so typing starts
                // from a blank. Typed text is kept as entered while it still matches the value, so
                // a zero is displayed only when typed. Digit grouping comes
                // only from ThousandSeparatorTransformation, so the text passed in stays
                // ungrouped.
                val qtyRaw = remember { mutableStateOf("") }
                // The raw strings are remembered inside the selected-item branch. They are
                // forgotten when the selection is cleared, so they start empty for the next item,
                // but switching directly from one item to another keeps them. The wide and narrow
                // rows below share them.
                val qtyText = numberFieldText(qtyRaw.value, state.inputQty)
                val hargaRaw = remember { mutableStateOf("") }
                // Same pairing for the price: hargaRaw keeps the typed text, and state.inputHarga
                // holds the value in the view model.
                val hargaText = numberFieldText(hargaRaw.value, state.inputHarga)

                // Weights 0.4, 0.3 and 0.5 split the weighted width roughly 33/25/42 percent
                // between unit, qty and price. The TAMBAH button takes its own width.
                if (isWideScreen) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows satuan2, or nothing when it is null, and a pick goes to
                        // onSatuanChange. The dropdown's Next sets the focus target to Qty, and
                        // the LaunchedEffect in ReturBeliScreen then moves focus.
                        CommonExposedDropdown(
                            state.satuan2 ?: "",
                            "Satuan",
                            satuanOptions,
                            viewModel::onSatuanChange,
                            Modifier.weight(0.4f),
                            focusRequester = satuanFocus,
                            onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) }
                        )
                        // Each edit first stores the raw text, then sends the parsed number
                        // through onQtyChangeWide. onQtyKeyEvent sees key presses before the field
                        // does, and Next sets the focus target to Harga.
                        CommonCompactOutlinedInput(
                            value = qtyText,
                            onValueChange = { qtyRaw.value = it; onQtyChangeWide(viewModel, it) },
                            label = "Qty",
                            modifier = Modifier
                                .weight(0.3f)
                                .focusRequester(qtyFocus)
                                .onPreviewKeyEvent(viewModel::onQtyKeyEvent),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next
                            ),
                            keyboardActions = KeyboardActions(onNext = { moveToHargaFromKeyboard(viewModel) }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                        )
                        // Done adds the line through tambahBarangFromHargaKeyboard, which makes
                        // the same addItem call as the TAMBAH button, so the Done action and the
                        // button behave alike.
                        CommonCompactOutlinedInput(
                            value = hargaText,
                            onValueChange = { hargaRaw.value = it; onHargaChangeWide(viewModel, it) },
                            label = "Harga Retur",
                            modifier = Modifier
                                .weight(0.5f)
                                .focusRequester(hargaFocus)
                                .onPreviewKeyEvent(viewModel::onHargaKeyEvent),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(onDone = { tambahBarangFromHargaKeyboard(viewModel) }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                        )
                        // Adds the current input as a cart line via addItem. It is shown whenever
                        // an item is selected, whatever qty and price hold.
                        CommonCompactButton(
                            text = "TAMBAH",
                            onClick = { viewModel.addItem() },
                            modifier = Modifier.height(56.dp),
                            icon = Icons.Default.Add
                        )
                    }
                } else {
                    // Unit and qty share this row at 1 to 0.7, about 59% and 41% of the weighted
                    // width.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CommonExposedDropdown(
                            state.satuan2 ?: "",
                            "Satuan",
                            satuanOptions,
                            viewModel::onSatuanChange,
                            Modifier.weight(1f),
                            focusRequester = satuanFocus,
                            onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) }
                        )
                        // Same as the wide qty field apart from the handler names; Next also
                        // targets Harga.
                        CommonCompactOutlinedInput(
                            value = qtyText,
                            onValueChange = { qtyRaw.value = it; onQtyChangeNarrow(viewModel, it) },
                            label = "Qty",
                            modifier = Modifier
                                .weight(0.7f)
                                .focusRequester(qtyFocus)
                                .onPreviewKeyEvent(viewModel::onQtyKeyEvent),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next
                            ),
                            keyboardActions = KeyboardActions(onNext = { moveToHargaFromQtyKeyboard(viewModel) }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                        )
                    }
                    Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The price field takes the width beside a 48.dp add icon, which calls
                        // addItem like the Done action.
                        CommonCompactOutlinedInput(
                            value = hargaText,
                            onValueChange = { hargaRaw.value = it; onHargaChangeNarrow(viewModel, it) },
                            label = "Harga Retur",
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(hargaFocus)
                                .onPreviewKeyEvent(viewModel::onHargaKeyEvent),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(onDone = { tambahBarangFromHargaKeyboard(viewModel) }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End
                        )
                        CommonIconButton(
                            Icons.Default.AddCircle,
                            { viewModel.addItem() },
                            contentDescription = "Tambah",
                            tint = MaterialTheme.colorScheme.primary,
                            size = 48.dp
                        )
                    }
                }
            }
        }
    }
}

// Content of the cart list (empty or filled) and of the total summary row.

@Composable
private fun ReturBeliCartSectionContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {
    // An empty cart shows a centred placeholder filling the card; otherwise the rows are listed.
    if (state.cartItems.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Keranjang Kosong",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.outline
            )
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            // Rows are keyed by position only, so the index given to the remove and reason
            // callbacks is the row's current place in cartItems.
            itemsIndexed(state.cartItems) { index, item ->
                ReturBeliCartItemContent(index, item, viewModel)
            }
        }
    }
}

/**
 * Not to be confused with returBeliSummaryContent (lower-case r), which wraps this row in the
 * primary-coloured Surface and adds the save button. The white text relies on that background.
 */
@Composable
private fun ReturBeliSummaryContent(state: ReturBeliState) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("TOTAL RETUR", color = Color.White, style = MaterialTheme.typography.labelSmall)
        Text(
            formatCurrency(state.grandTotal),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

/**
 * The level is read from the current state when the snackbar draws, not stored with the message.
 */
@Composable
private fun ReturBeliSnackbarToast(data: SnackbarData, state: ReturBeliState) {
    CustomToastSnackbar(data = data, level = state.toastLevel)
}

/**
 * Hosts the screen's snackbars; ReturBeliSnackbarToast draws each one as a CustomToastSnackbar.
 */
@Composable
private fun ReturBeliSnackbarHost(
    snackbarHostState: SnackbarHostState,
    state: ReturBeliState
) {
    SnackbarHost(hostState = snackbarHostState, snackbar = { data -> ReturBeliSnackbarToast(data = data, state = state) })
}

/**
 * History deletes, restores and expands are passed straight to the view model.
 */
private fun deleteHistoryItem(viewModel: ReturBeliViewModel, item: ReturBeliHeadModel){
    viewModel.deleteHistory(item)
}

private fun undeleteHistoryItem(viewModel: ReturBeliViewModel, item: ReturBeliHeadModel){
    viewModel.undeleteHistory(item)
}

private fun expandHistory(viewModel: ReturBeliViewModel,  id: String){
    viewModel.onHistoryExpand(id)
}

// Button rows and keyboard/text handlers used by the return-purchase input section.
@Composable
private fun BarangActionButtons(onShowScanner: () -> Unit, viewModel: ReturBeliViewModel) {
    // Trailing icons of the wide code field: the camera opens the scanner, and search opens
    // FindBarangModal like F5. Neither icon has a content description.
    Row(verticalAlignment = Alignment.Top) {
        IconButton(onClick = onShowScanner) { Icon(Icons.Default.PhotoCamera, null) }
        IconButton(onClick = { viewModel.openFindBarang() }) { Icon(Icons.Default.Search, null) }
    }
}

@Composable
private fun QtyActionButtons(onShowScanner: () -> Unit, viewModel: ReturBeliViewModel) {
    // Same actions as BarangActionButtons with a QR-code icon. Despite its name, it is used on the
    // narrow code field, not on a qty field.
    Row(verticalAlignment = Alignment.Top) {
        IconButton(onClick = onShowScanner) { Icon(Icons.Default.QrCodeScanner, null) }
        IconButton(onClick = { viewModel.openFindBarang() }) { Icon(Icons.Default.Search, null) }
    }
}

/**
 * The KeyboardActionScope receiver lets these be called inside KeyboardActions lambdas, but the
 * scope itself is unused. None of them calls defaultKeyboardAction, so the IME action does only
 * the view-model call.
 */
private fun KeyboardActionScope.checkBarangFromKeyboard(viewModel: ReturBeliViewModel) {
    viewModel.checkBarang()
}

/**
 * Focus moves by setting a target; the LaunchedEffect in ReturBeliScreen carries it out, and only
 * with a hardware keyboard.
 */
private fun KeyboardActionScope.moveToHargaFromKeyboard(viewModel: ReturBeliViewModel) {
    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

/**
 * Same effect as moveToHargaFromKeyboard; used by the narrow qty field.
 */
private fun KeyboardActionScope.moveToHargaFromQtyKeyboard(viewModel: ReturBeliViewModel) {
    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

/**
 * The price field's Done action adds the current input to the cart.
 */
private fun KeyboardActionScope.tambahBarangFromHargaKeyboard(viewModel: ReturBeliViewModel) {
    viewModel.addItem()
}

// Typed text is ignored here.
private fun onNamaBarangChange(value: String) {
}

/**
 * The wide and narrow qty handlers are identical, so any change to the parsing has to be made in
 * both to keep the layouts alike.
 */
private fun onQtyChangeWide(viewModel: ReturBeliViewModel, value: String) {
    // Text is read as the field shows it, with ',' for decimals ("1,5" is 1.5). Text that does
    // not parse, such as "" or "-", is sent as 0.0, so clearing the field sets the quantity to zero.
    viewModel.onQtyChange(value.toDoubleLocale())
}

private fun onHargaChangeWide(viewModel: ReturBeliViewModel, value: String) {
    // Read the same way as the quantity.
    viewModel.onHargaChange(value.toDoubleLocale())
}

/**
 * Same parsing as onQtyChangeWide, for the narrow layout.
 */
private fun onQtyChangeNarrow(viewModel: ReturBeliViewModel, value: String) {
    viewModel.onQtyChange(value.toDoubleLocale())
}

/**
 * Same parsing as onHargaChangeWide, for the narrow layout.
 */
private fun onHargaChangeNarrow(viewModel: ReturBeliViewModel, value: String) {
    viewModel.onHargaChange(value.toDoubleLocale())
}

/**
 * Used after a scan to close the dialog.
 */
private fun setShowScanner(showScanner: MutableState<Boolean>, value: Boolean) {
    showScanner.value = value
}

/** Title (with the return number while entering), back, and the switch between input and history. */
@Composable
private fun ReturBeliTopBar(state: ReturBeliState, viewModel: ReturBeliViewModel, onBack: () -> Unit) {
    CommonTopBarGradient {
        TopAppBar(
            title = {
                Column {
                    Text(if (state.showList) "Riwayat Retur Beli" else "Retur Beli", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    if (!state.showList) {
                        Text(state.returHead.noTrx, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            },
            navigationIcon = {
                IconButton(onClick = { if (state.showList) viewModel.toggleView() else onBack() }) {
                    // Back here follows the same rule as BackHandler and Escape: leave the history
                    // first, then the screen.
                    ReturBeliScreenIcons.backIcon()
                }
            },
            actions = {
                if (state.showList) {
                    // Both buttons call toggleView. Only the label and icon depend on the mode:
                    // INPUT BARU from the history, RIWAYAT from the input form.
                    CommonCompactOutlinedButton("INPUT BARU", { viewModel.toggleView() }, icon = Icons.Default.Add)
                } else {
                    CommonCompactOutlinedButton("RIWAYAT", { viewModel.toggleView() }, icon = Icons.AutoMirrored.Filled.List)
                }
                Spacer(Modifier.width(CommonUiDimens.spacingSm))
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
    }
}

/** The return total on the primary colour, then SIMPAN TRANSAKSI while the cart has items. */
@Composable
private fun returBeliSummaryContent(state: ReturBeliState, viewModel: ReturBeliViewModel) {
    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            color = MaterialTheme.colorScheme.primary
        ) {
            ReturBeliSummaryContent(state)
        }
        // The button stays visible but disabled while the cart is empty. isLoading follows
        // state.isSaving, and a click calls saveTransaction.
        CommonPrimaryButton(
            text = "SIMPAN TRANSAKSI",
            onClick = viewModel::saveTransaction,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.cartItems.isNotEmpty(),
            isLoading = state.isSaving
        )
    }
}

/**
 * One cart line: name, qty in the unit chosen at its price, line total, the reason it goes back
 * and the delete icon.
 */
@Composable
private fun ReturBeliCartItemContent(index: Int, item: ReturBeliModel, viewModel: ReturBeliViewModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd, vertical = CommonUiDimens.spacingXs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Shows the name, falling back to the code and then to an empty string.
                Text(item.namaBarang ?: item.kodeBarang.orEmpty(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                // qty is divided and harga multiplied by konversi for display. For example, qty 24
                // with konversi 12 prints the number 2 with the unit, and harga 1000 prints the
                // currency for 12000. A null qty or harga counts as 0.
                Text(
                    "${formatNumber((item.qty ?: 0.0) / item.konversi)} ${item.satuan.orEmpty()} × ${formatCurrency((item.harga ?: 0.0) * item.konversi)}",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The line total is subHarga as stored, not recomputed from the numbers shown beside
            // it; null shows as 0.
            Text(formatCurrency(item.subHarga ?: 0.0), fontWeight = FontWeight.Bold)
            // The row's index is bound when the handler is built, so removal targets the position
            // the row had at that composition.
            IconButton(onClick = RemoveCartItemAction(viewModel, index)) { ReturBeliScreenIcons.removeCartItemIcon() }
        }
        // Reasons are listed through translateExpiredReason. A chosen label is mapped back to the
        // first RETUR_REASONS entry with that label, and nothing is sent if none matches. A null
        // reason shows as empty.
        CommonExposedDropdown(
            selectedValue = item.reason?.let(::translateExpiredReason) ?: "",
            label = "Alasan Retur",
            options = RETUR_REASONS.map(::translateExpiredReason),
            onValueChange = { label -> RETUR_REASONS.firstOrNull { translateExpiredReason(it) == label }?.let { viewModel.onReasonChange(index, it) } },
            modifier = Modifier.fillMaxWidth()
        )
    }
    // A divider follows every row, the last one included.
    HorizontalDivider()
}

/** The history as a sheet on narrow screens; closing it goes back to the input. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReturBeliHistoryMobileSheet(state: ReturBeliState, viewModel: ReturBeliViewModel, onClose: () -> Unit) {
    // The sheet has its own scope for refresh, cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // show is always true: the sheet appears by being composed, which ReturBeliScreen does only on
    // narrow screens in history mode. Dismissing calls onClose, which is toggleView.
    CommonManagedModalBottomSheet(show = true, onDismiss = onClose) {
        // Same arguments as the wide history list, but limited to 90% of the height instead of the
        // full size.
        ReturBeliHistoryList(
            state.historyResult?.items ?: emptyList(),
            Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(CommonUiDimens.spacingMd),
            { deleteHistoryItem(viewModel, it) },
            { undeleteHistoryItem(viewModel, it) },
            state.historyDateFilter,
            state.historyDateOptions,
            viewModel::onDateFilterChange,
            state.historyStartDate,
            state.historyEndDate,
            viewModel::onStartDateChange,
            viewModel::onEndDateChange,
            state.searchTerm,
            viewModel::onSearchTermChange,
            { scope.launch { viewModel.loadHistory() } },
            state.expandedNoTrx,
            state.expandedDetails,
            { noTrx -> expandHistory(viewModel, noTrx) },
            state.totalSum
        )
    }
}

/**
 * The saved returns of the period: search, period (a custom one with its dates), the rows of
 * [ReturBeliHistoryListItem] and the total of the live returns listed. [onDelete] deletes a live
 * return, [onUndelete] restores a deleted one, a click on a row shows its lines.
 */
@Composable
fun ReturBeliHistoryList(
    headers: List<ReturBeliHeadModel>,
    modifier: Modifier,
    onDelete: (ReturBeliHeadModel) -> Unit,
    onUndelete: (ReturBeliHeadModel) -> Unit,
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
    expandedDetails: Map<String, List<ReturBeliDetailModel>>,
    onExpandedDetail: (String) -> Unit,
    totalSum: Double
) {
    // Reads the width class itself and hands it to each row.
    val isWideScreen = AppState.isWideScreenState()
    CommonSurfaceCard(modifier = modifier) {
        Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // Positional arguments must match HistoryFilterBar's order: search, refresh, period
            // and its dates, then the two icons.
            HistoryFilterBar(
                searchTerm, onSearchTermChange, onRefresh, dateFilter, dateFilterOptions, onDateFilterSelected,
                startDate, endDate, onStartDateSelected, onEndDateSelected,
                ReturBeliHistoryIcons.searchFieldIcon, ReturBeliHistoryIcons.searchButtonIcon,
                placeholder = "Cari No. Retur / Supplier"
            )
            HorizontalDivider()
            // weight(1f) lets the list take the height between the filter bar and the TOTAL row.
            LazyColumn(Modifier.weight(1f)) {
                // ReturBeliHistoryListItem builds the content for index-based rows from headers. A
                // row click passes that header's noTrx to onExpandedDetail.
                items(
                    headers.size,
                    itemContent = ReturBeliHistoryListItem(
                        headers, expandedNoTrx, { onExpandedDetail(it.noTrx) }, expandedDetails, isWideScreen, onUndelete, onDelete
                    )
                )
                // The placeholder is added only when there are no headers, after the zero rows
                // above.
                if (headers.isEmpty()) {
                    item { Text("Belum ada retur beli", modifier = Modifier.padding(CommonUiDimens.spacingMd)) }
                }
            }
            // totalSum comes from the caller as given; this row does not add up the headers.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("TOTAL", fontWeight = FontWeight.Bold)
                Text(formatCurrency(totalSum), fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
