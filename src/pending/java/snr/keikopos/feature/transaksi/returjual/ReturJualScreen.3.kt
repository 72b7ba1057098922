package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.ReturJualHeadModel

// Snackbar host and content for the retur jual screen,
// and the handlers that delete, restore and expand history entries.

@Composable
private fun ReturJualSnackbarContent(
    state: ReturJualState,
    data: SnackbarData,
) {
    // Level comes from the screen state when drawn, not from the snackbar data, so it follows the
    // current state while a message shows.
    CustomToastSnackbar(data, state.toastLevel)
}

@Composable
private fun ReturJualSnackbarHost(
    snackbarHostState: SnackbarHostState,
    state: ReturJualState,
) {
    SnackbarHost(
        hostState = snackbarHostState,
        snackbar = { data -> ReturJualSnackbarContent(state = state, data = data) },
    )
}

/**
 * These handlers only forward to the view model, where any state change happens.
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
