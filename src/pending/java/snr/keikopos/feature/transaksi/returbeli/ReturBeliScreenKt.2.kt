package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.ReturBeliHeadModel

@Composable
private fun ReturBeliSnackbarToast(data: SnackbarData, state: ReturBeliState) {
    CustomToastSnackbar(data = data, level = state.toastLevel)
}

@Composable
private fun ReturBeliSnackbarHost(
    snackbarHostState: SnackbarHostState,
    state: ReturBeliState
) {
    // Each toast takes its level from the current screen state, not from the message itself, so a
    // visible message is restyled whenever state.toastLevel changes while it is still showing.
    SnackbarHost(hostState = snackbarHostState, snackbar = { data -> ReturBeliSnackbarToast(data = data, state = state) })
}

private fun deleteHistoryItem(viewModel: ReturBeliViewModel, item: ReturBeliHeadModel){
    viewModel.deleteHistory(item)
}

private fun undeleteHistoryItem(viewModel: ReturBeliViewModel, item: ReturBeliHeadModel){
    viewModel.undeleteHistory(item)
}

private fun expandHistory(viewModel: ReturBeliViewModel,  id: String){
    viewModel.onHistoryExpand(id)
}
