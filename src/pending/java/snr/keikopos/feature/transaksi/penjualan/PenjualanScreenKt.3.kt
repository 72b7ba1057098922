package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar

// Top app bar, sticky summary, snackbar host and service selection of the sales screen.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun penjualanTopAppBar(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreenState: State<Boolean>,
    showPpobSheetState: MutableState<Boolean>
)
{
    // The container is transparent so the gradient from CommonTopBarGradient shows behind the bar;
    // the actions slot passes its RowScope on as the last argument.
    TopAppBar(
        title = { topAppBarTitle(state) },
        navigationIcon = { topAppBarNavigation(state, viewModel) },
        actions = { topAppBarContent(
            state, viewModel, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester,
            navigator, showPpobPanel, isWideScreenState, showPpobSheetState, this
        ) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    )
}

@Composable
private fun penjualanTopBarSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreenState: State<Boolean>,
    showPpobSheetState: MutableState<Boolean>
)
{
    CommonTopBarGradient { penjualanTopAppBar(state, viewModel, discAkhirFocusRequester, cashFocusRequester, noHpFocusRequester, navigator, showPpobPanel, isWideScreenState, showPpobSheetState) }
}

@Composable
private fun stickySummarySection(state: PenjualanState, isWideScreenState: State<Boolean>, showPaymentSheetState: MutableState<Boolean>)
{
    // The summary bar appears only on narrow screens and only while the history view is closed; in
    // every other case nothing is drawn here.
    if (!isWideScreen(isWideScreenState) && !state.showHistory) {
        StickySummary(state, onPay = { setShowPaymentSheet(showPaymentSheetState, true) })
    }
}

@Composable
private fun snackbarContent(state: PenjualanState, data: SnackbarData)
{
    // The level is read from the current state rather than from the snackbar data, so it matches
    // the state at the time of drawing.
    CustomToastSnackbar(data, state.toastLevel)
}

@Composable
private fun snackbarSection(snackbarHostState: SnackbarHostState, state: PenjualanState)
{
    SnackbarHost(snackbarHostState, snackbar = { snackbarContent(state, it) })
}

private fun serviceSelected(viewModel: PenjualanViewModel, serviceTfvState: MutableState<TextFieldValue>, value: TextFieldValue)
{
    // The full TextFieldValue, including cursor and selection, stays in the local state, while the
    // view model receives only the plain text.
    setServiceTfv(serviceTfvState, value)
    onServiceSelect(viewModel, value.text)
}
