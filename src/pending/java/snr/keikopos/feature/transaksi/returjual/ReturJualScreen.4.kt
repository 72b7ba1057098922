package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens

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
    // Modifier order matters here: focusRequester comes before focusable so that mainFocus targets
    // this box. Because onPreviewKeyEvent runs on the way down to the focused child, onKeyEvent
    // sees keys before any text field inside, and returning true stops them there.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable()
    ) {
        val isWideScreen = isWideScreen(isWideScreenState)

        if (!isWideScreen) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                horizontalAlignment = Alignment.Start
            ) {
                // On narrow screens the info section comes first. On wide screens it moves to the
                // right column above the summary.
                ReturJualInfoSection(state, viewModel)

                ReturJualInputSection(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hargaFocus = hargaFocus,
                    satuanFocus = satuanFocus,
                    isWideScreen = false,
                    onScannerClick = { setShowScanner(showScannerState, true) }
                )

                // The weight makes the cart take the height left over in the column, which keeps
                // the summary visible below it.
                ReturJualCartSection(
                    state = state,
                    viewModel = viewModel,
                    modifier = Modifier.weight(1f)
                )

                ReturJualSummarySection(state, viewModel)
            }
        } else {
            when {
                // The history list replaces the whole editing layout, and only on wide screens. On
                // narrow screens showList is never read, so the input, cart and summary always
                // stay visible.
                state.showList -> {
                    ReturJualHistoryList(
                        headers = state.historyResult?.items.orEmpty(),
                        modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                        onHeadReturClick = remember(viewModel) { { head -> onHeadSelected(viewModel, head) } },
                        onHeadDetailClick = remember(viewModel) { { head -> onHeadDetail(viewModel, head) } },
                        dateFilter = state.historyDateFilter,
                        dateFilterOptions = state.historyDateOptions,
                        onDateFilterSelected = remember(viewModel) { viewModel::dateFilterCallback },
                        startDate = state.historyStartDate,
                        endDate = state.historyEndDate,
                        onStartDateSelected = remember(viewModel) { viewModel::dateStartCallback },
                        onEndDateSelected = remember(viewModel) { viewModel::dateEndCallback },
                        searchTerm = state.searchTerm,
                        onSearchTermChange = remember(viewModel) { viewModel::searchCallback },
                        onRefresh = remember(scope, viewModel) {
                            { scope.launch { loadHistory(viewModel) }; Unit }
                        },
                        expandedNoTrx = state.expandedNoTrx,
                        expandedDetails = state.expandedDetails,
                        onExpandedDetail = remember(viewModel) { { noTrx: String -> onExpandedDetail(viewModel, noTrx) } },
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
                    // Weights 2f against 1f give this column two thirds of the row width and the
                    // info/summary column one third.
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
                            onScannerClick = { setShowScanner(showScannerState, true) }
                        )

                        ReturJualCartSection(
                            state = state,
                            viewModel = viewModel,
                            modifier = Modifier.weight(1f)
                        )
                    }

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
