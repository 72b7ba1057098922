package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/**
 * Only forwards the caller's focus requesters, unchanged and in the same order, to
 * MobilePaymentSection, so focus moves between payment fields keep working across this wrapper.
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
    // Fills all the remaining space but keeps 32dp free at the bottom, and anchors the payment
    // content to the top-left corner.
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

@Composable
private fun PenjualanHeader(state: PenjualanState) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Penjualan")
        // Shows the current transaction number below the title.
        Text(
            text = state.noTrx,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium
        )
    }

}

@Composable
private fun HistoryToggleButton(state: PenjualanState, viewModel: PenjualanViewModel) {
    // The branch reads showHistory from the state passed in at the last recomposition.
    IconButton(
        // Closes the history view if open, otherwise asks to cancel the transaction
        onClick = {
            if (state.showHistory) toggleHistory(viewModel)
            else confirmCancel(viewModel, true)
        }
    ) {
    }
}
