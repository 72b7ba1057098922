package snr.keikopos.feature.transaksi.returbeli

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens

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
    // focusRequester comes before focusable so mainFocus can move focus onto this Box. The preview
    // handler sees each key before the focused child field does, and returning true keeps it from
    // that field.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable()
    ) {
        if (isWideScreen.value) {
            // showList is read only in the wide layout. The narrow layout always shows the entry
            // sections and never the history list.
            if (state.showList) {
                // Arguments are positional, so their order must match the parameters of
                // ReturBeliHistoryList. A null historyResult shows as an empty list.
                ReturBeliHistoryList(
                    state.historyResult?.items ?: emptyList(),
                    Modifier
                        .fillMaxSize()
                        .padding(CommonUiDimens.spacingMd),
                    { viewModel.onEvent(ReturBeliEvent.SelectHistoryItem(it)) },
                    { viewModel.onEvent(ReturBeliEvent.PrintHistoryItem(it)) },
                    state.historyDateFilter,
                    state.historyDateOptions,
                    viewModel::onHistoryDateFilterChanged,
                    state.historyStartDate,
                    state.historyEndDate,
                    viewModel::onHistoryStartDateChanged,
                    viewModel::onHistoryEndDateChanged,
                    state.searchTerm,
                    viewModel::onSearchTermChanged,
                    { scope.launch { viewModel.loadHistory() } },
                    state.expandedNoTrx,
                    state.expandedDetails,
                    { noTrx -> viewModel.onEvent(ReturBeliEvent.ToggleDetailCart(noTrx)) },
                    state.totalSum
                )
            } else {
                // Width splits 2:1, so with a 3-unit total the input/cart column gets two thirds
                // and the info/summary column one third.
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
                        // The scan callback only sets showScanner, and this content never reads
                        // that flag.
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
                        // Weight 1f lets the cart take whatever height the input section leaves.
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
            // The stacked order is info, input, cart, summary. Only the cart is weighted, so it
            // absorbs the spare height and the summary stays at the bottom.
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
