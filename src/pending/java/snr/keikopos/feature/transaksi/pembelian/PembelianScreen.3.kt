/*
 * Builds the purchase-entry screen from the view model's state flow. It creates the shared dialog
 * flags, the focus requesters and the key handler once, then passes them to the dialog host, the
 * shortcut handler and the content composables. On a wide screen it shows either the history list
 * or the landscape form, chosen by `state.showList`; otherwise it shows the portrait form. A
 * dimming overlay with a spinner covers everything while `state.isLoading` is true.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens

@ExperimentalMaterial3Api
@Composable
fun PembelianScreen(
    viewModel: PembelianViewModel,
    padding: PaddingValues
) {
    // Every new emission of `pembelianState` recomposes this screen, so all branches below always
    // read the latest snapshot.
    val state by viewModel.pembelianState.collectAsState()
    val mainFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // The three flags are shared mutable holders. Shortcuts, content callbacks and
    // `CalculatorDialogsHost` all read or set the same instances, and setting `value = true` is
    // what opens a dialog.
    val (showCalcHarga, showCalcPPN, showScanner) =
        rememberCalculatorDialogs()
    // Destructuring is positional, so this order must match the order of the eight requesters that
    // `rememberFocusRequester` returns. Swapping names here silently moves focus to the wrong
    // field.
    val (hppFocus, barcodeFocus, qtyFocus, satuanFocus, discFocus, bayarFocus, nonTunaiFocus, jatuhTempoFocus) =
        rememberFocusRequester()
    
    val isWideScreen = isLandscape()

    // Built once and attached through `onPreviewKeyEvent` below. It receives the focus targets and
    // dialog flags so a key press can jump between fields or open a dialog.
    val onKeyEvent = rememberKeyboardShortcuts(
        isWideScreen = isWideScreen,
        barcodeFocus = barcodeFocus,
        hppFocus = hppFocus,
        qtyFocus = qtyFocus,
        discFocus = discFocus,
        bayarFocus = bayarFocus,
        nonTunaiFocus = nonTunaiFocus,
        supplierFocus = barcodeFocus,
        satuanFocus = satuanFocus,
        viewModel = viewModel,
        showCalcHarga = showCalcHarga,
        showCalcPPN = showCalcPPN,
        showScanner = showScanner
    )

    // A `Unit` key runs this only on first composition. It focuses the outer Box so key events
    // reach the preview handler before the user touches any field.
    LaunchedEffect(Unit) { mainFocus.requestFocus() }

    // Composed before the Box and independent of the layout branch, so dialogs open the same way
    // in portrait, landscape and history views.
    CalculatorDialogsHost(
        state = state,
        viewModel = viewModel,
        showCalcHarga = showCalcHarga,
        showCalcPPN = showCalcPPN,
        showScanner = showScanner,
        barcodeFocus = barcodeFocus,
        hppFocus = hppFocus,
        qtyFocus = qtyFocus
    )

    // `focusRequester` sits before `focusable` so the requester attaches to this focus target. The
    // preview key handler sees events before focused children such as text fields do.
    Box (
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        // The history list can only appear in the wide layout; in portrait `state.showList` is
        // ignored.
        if (isWideScreen) {
            // Each callback below is wrapped in `remember(viewModel)`, so the list gets the same
            // lambda instances across recompositions.
            if (state.showList) {
                PembelianHistoryList(
                    items = state.historyResult?.items ?: emptyList(),
                    modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                    onEditClick = remember(viewModel) { { item -> viewModel.loadForEdit(item.nota) } },
                    onDeleteClick = remember(viewModel) { { item -> viewModel.requestDelete(item) } },
                    onToggleExpand = remember(viewModel) { { item -> viewModel.onHistoryItemToggle(item) } },
                    dateRange = state.historyDateFilter,
                    dateRangeOptions = state.historyDateOptions,
                    onDateRangeSelect = remember(viewModel) { { filter -> viewModel.onHistoryPeriodSelect(filter) } },
                    startDate = state.historyStartDate,
                    endDate = state.historyEndDate,
                    onStartDateSelect = remember(viewModel) { { date -> viewModel.onHistoryStartDateSelect(date) } },
                    onEndDateSelect = remember(viewModel) { { date -> viewModel.onHistoryEndDateSelect(date) } },
                    searchTerm = state.searchTerm,
                    onSearchTermChange = remember(viewModel) { { query -> viewModel.onSearchTermChange(query) } },
                    onRefreshClick = remember(scope, viewModel) {
                        {
                            // Runs on the screen's scope, so the refresh is tied to this
                            // composition and not to the list.
                            scope.launch {
                                // The overlay is shown here by hand, which is why the sync below
                                // passes `useLoadingOverlay = false`. That avoids toggling it
                                // twice.
                                viewModel.showLoading("Memuat Histori...")
                                viewModel.syncHistoryFromServer(forceFull = true, useLoadingOverlay = false)
                                viewModel.hideLoading()
                                // Reloads page 0 only after the forced full sync and after the
                                // overlay is hidden, so the first page reflects the synced data.
                                viewModel.loadHistoryPage(0)
                            }
                        }
                    },
                    expandedNota = state.historyDetails,
                    onLoadDetails = remember(viewModel) { { h -> viewModel.loadDetailFromHistory(h) } },
                    totalSum = state.totalSum,
                    bayarSum = state.bayarSum,
                    sisaSum = state.sisaSum
                )
            } else {
                // These `remember` blocks have no keys; they capture the dialog flag holders,
                // which themselves are remembered and stay the same.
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
                    onShowCalcHarga = remember { { showCalcHarga.value = true } },
                    onShowCalcPPN = remember { { showCalcPPN.value = true } },
                    onShowScanner = remember { { showScanner.value = true } }
                )
            }
        } else {
            // The portrait form gets only four focus requesters; the payment and due-date targets
            // are not passed to it.
            PembelianPortraitContent(
                state = state,
                viewModel = viewModel,
                barcodeFocus = barcodeFocus,
                qtyFocus = qtyFocus,
                hppFocus = hppFocus,
                satuanFocus = satuanFocus,
                onShowCalcHarga = remember { { showCalcHarga.value = true } },
                onShowCalcPPN = remember { { showCalcPPN.value = true } },
                onShowScanner = remember { { showScanner.value = true } }
            )
        }
    }

    // Loading overlay
    if (state.isLoading) {
        // Emitted after the Box, so it is drawn on top of the content, dimming it with black at
        // 30% alpha while the spinner is centred.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black.copy(alpha = 0.3f)
        ) {
            Box(contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}
