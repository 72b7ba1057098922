package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList

// Content of the history bottom sheet on mobile layouts.
@Composable
private fun ColumnScope.PenjualanHistoryMobileSheetContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    historyFocusRequester: FocusRequester,
    onDismiss: () -> Unit,
) {

    // Both detail callbacks load the selected entry and then close the sheet, so tapping either
    // opens the same detail. Closing the list also resets the current transaction before
    // dismissing. The focus requester sits before focusable() so historyFocusRequester targets
    // this focusable node and can move keyboard focus into the list. Everything else is passed
    // straight through from state and the view model.
    PenjualanHistoryList(
        historyList = state.historyList,
        onOpenDetail = { index ->
            viewModel.loadHistoryItemDetail(index)
            onDismiss()
        },
        onClose = {
            viewModel.resetTransaction()
            onDismiss()
        },
        modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(historyFocusRequester)
                    .focusable(),
        onOpenDetailSecondary = { index ->
            viewModel.loadHistoryItemDetail(index)
            onDismiss()
        },
        onRefresh = viewModel::refreshHistory,
        onRetry = viewModel::retryHistoryLoad,
        onLoadMore = viewModel::loadMoreHistory,
        historySourceIsServer = state.historySourceIsServer,
        historyDateFilter = state.historyDateFilter,
        historyDateOptions = state.historyDateOptions,
        onSetHistoryDateFilter = viewModel::setHistoryDateFilter,
        historyStartDate = state.historyStartDate,
        historyEndDate = state.historyEndDate,
        onSetHistoryStartDate = viewModel::setHistoryStartDate,
        onSetHistoryEndDate = viewModel::setHistoryEndDate,
        onSetHistorySearchQuery = viewModel::setHistorySearchQuery,
        onSetHistorySearchCategory = viewModel::setHistorySearchCategory,
        historySearchQuery = state.historySearchQuery,
        historySearchCategory = state.historySearchCategory,
        historySearchCategories = state.historySearchCategories,
        historyDetails = state.historyDetails,
        onLoadHistoryDetail = viewModel::loadHistoryDetail,
    )
}
