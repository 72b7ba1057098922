package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonManagedModalBottomSheet

// Mobile bottom sheet that hosts the sales history; the sheet opens fully expanded.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PenjualanHistoryMobileSheet(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    onDismiss: () -> Unit,
    historyFocusRequester: FocusRequester
) {
    // With skipPartiallyExpanded the sheet has no half-height stop, and a swipe down dismisses it
    // instead of collapsing it.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Visibility is always true here; the caller shows or hides the sheet by composing it or not,
    // and learns of a dismissal through onDismiss.
    CommonManagedModalBottomSheet(true, onDismiss, sheetState) {
        PenjualanHistoryMobileSheetContent(state, viewModel, historyFocusRequester, onDismiss)
    }
}

// Read/write helpers for the screen's state holders.
private fun readIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

/**
 * Reading .value during composition subscribes the caller, so toggling a flag recomposes it.
 */
private fun readShowPpobSheet(showPpobSheet: MutableState<Boolean>): Boolean = showPpobSheet.value

private fun writeShowPpobSheet(showPpobSheet: MutableState<Boolean>, value: Boolean) {
    showPpobSheet.value = value
}

private fun readShowPaymentSheet(showPaymentSheet: MutableState<Boolean>): Boolean = showPaymentSheet.value

private fun writeShowPaymentSheet(showPaymentSheet: MutableState<Boolean>, value: Boolean) {
    showPaymentSheet.value = value
}

private fun readShowScanner(showScanner: MutableState<Boolean>): Boolean = showScanner.value

private fun writeShowScanner(showScanner: MutableState<Boolean>, value: Boolean) {
    showScanner.value = value
}

private fun readShowCustomerScanner(showCustomerScanner: MutableState<Boolean>): Boolean = showCustomerScanner.value

private fun writeShowCustomerScanner(showCustomerScanner: MutableState<Boolean>, value: Boolean) {
    showCustomerScanner.value = value
}

/**
 * The full TextFieldValue is held, not just the text, so cursor and selection survive
 * recomposition.
 */
private fun readServiceTFV(serviceTFV: MutableState<TextFieldValue>): TextFieldValue = serviceTFV.value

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
        // Every edit, including partial text, is forwarded to onServiceSelect; the field is
        // written first so it always shows what was typed, whatever the lookup selects.
        PpobContent(
            state = state,
            viewModel = viewModel,
            layananTFV = readServiceTFV(serviceTFV),
            onLayananTFVChange = { writeServiceTFV(serviceTFV, it); viewModel.onServiceSelect(it.text) },
            noHpFocusRequester = noHpFocusRequester
        )
    }
