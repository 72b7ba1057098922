package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.models.VoidPreviewData

// Main layout of the sales screen: top bar, payment bottom bar, snackbar host and the body.
@Composable
private fun PenjualanScaffold(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
    showPaymentSheet: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    customerFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    serviceTFV: MutableState<TextFieldValue>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>
) {
    // The transparent container lets whatever is drawn behind the scaffold show through. The
    // paddingValues are passed on so the body is not hidden under the top and bottom bars.
    Scaffold(
        topBar = {
            PenjualanTopBar(
                state, viewModel, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester,
                navigator, showPpobPanel, isWideScreen, showPpobSheet
            )
        },
        bottomBar = {
            PenjualanBottomBar(state, isWideScreen, showPaymentSheet)
        },
        snackbarHost = {
            PenjualanSnackbarHost(snackbarHostState, state)
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        PenjualanContent(
            state, viewModel, navigator, onBack, noHpFocusRequester, customerFocusRequester,
            discAkhirFocusRequester, cashFocusRequester, simpanFocusRequester, cetakFocusRequester,
            pendingFocusRequester, hargaFocusRequester, discFocusRequester, historyFocusRequester,
            isDesktop, showPpobPanel, kodeFocusRequester, qtyFocusRequester, satuanFocusRequester,
            cardFocusRequester, bankFocusRequester, noKartuFocusRequester, isWideScreen, serviceTFV,
            showScanner, showCustomerScanner, paddingValues
        )
    }
}

// Content of the customer sheet.
@Composable
private fun CustomerSheetContent(viewModel: PenjualanViewModel) {
    // The sheet's close callback is the view model's hideCustomerSheet, so closing the customer
    // screen dismisses this sheet.
    CustomerScreen(viewModel::hideCustomerSheet, false)
}

/**
 * The 200000.0 threshold is strict: a total of exactly 200000.0 still shows "Ya, Batalkan", and
 * 200000.01 shows "Lanjut Verifikasi".
 */
@Composable
private fun VoidConfirmButton(viewModel: PenjualanViewModel, preview: VoidPreviewData) {
    // Both labels call the same confirmVoid handler, so changing the threshold here only changes
    // the label text.
    TextButton(onClick = { confirmVoid(viewModel) }) {
        // Voids with a large total go through an extra verification step.
        Text(if (preview.total > 200000.0) "Lanjut Verifikasi" else "Ya, Batalkan")
    }
}

@Composable
private fun VoidDismissButton(viewModel: PenjualanViewModel) {
    // Dismissing calls cancelVoid straight away, with no further prompt.
    TextButton(onClick = viewModel::cancelVoid) {
        Text("Batal")
    }
}

@Composable
private fun VoidDialogTitle(preview: VoidPreviewData) {
    // Only a voidType of exactly "VOID" gets the plain "Pembatalan" title. Any other value gets
    // the draft wording.
    Text(
        "Alasan " + (if (preview.voidType == "VOID") "Pembatalan" else "Pembatalan Draft"),
        fontWeight = FontWeight.Bold
    )
}
