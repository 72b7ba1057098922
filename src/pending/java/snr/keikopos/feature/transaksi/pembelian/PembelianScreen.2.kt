package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel

@Composable
private fun PembelianTopBar(
    state: PembelianState,
    viewModel: PembelianViewModel,
    onBack: () -> Unit,
    isWideScreen: State<Boolean>
) {
    CommonTopBarGradient {
        // The transparent container lets whatever CommonTopBarGradient draws behind the bar show
        // through.
        TopAppBar(
            title = { PembelianTopBarTitle(state) },
            navigationIcon = { PembelianTopBarNavigation(state, viewModel, onBack) },
            actions = {
                if (readIsWideScreen(isWideScreen)) {
                    PembelianLandscapeActions(state, viewModel)
                } else {
                    // Keyed on viewModel, so both callbacks keep the same identity across
                    // recompositions and PembelianPortraitActions is not handed new lambdas each
                    // time. A new ViewModel instance rebuilds them.
                    val onFindBarang = remember(viewModel) { { viewModel.openFindBarang() } }
                    val onToggleView = remember(viewModel) { { viewModel.toggleView() } }
                    PembelianPortraitActions(
                        onFindBarang = onFindBarang,
                        onToggleView = onToggleView,
                        showList = state.showList
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
    }
}

// The sticky summary is only shown on narrow screens while the input form is visible.
@Composable
private fun PembelianStickySummarySlot(
    state: PembelianState,
    isWideScreen: State<Boolean>,
    showPaymentSheet: MutableState<Boolean>
) {
    if (!readIsWideScreen(isWideScreen) && !state.showList) {
        // Unkeyed remember builds this callback once. It captures the showPaymentSheet holder
        // rather than its value, so it always writes to the current sheet flag.
        val onShowPaymentSheet = remember { { setShowPaymentSheet(showPaymentSheet, true) } }
        PembelianStickySummary(
            state = state,
            onShowPaymentSheet = onShowPaymentSheet,
            isSaving = state.isSaving
        )
    }
}

@Composable
private fun PembelianSnackbarHost(
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel>
) {
    // The toast level is read each time a snackbar is drawn, so the level current at display time
    // sets its style.
    SnackbarHost(snackbarHostState) { data ->
        CustomToastSnackbar(data, readToastLevel(toastLevel))
    }
}

private fun PembelianViewModel.onEditHistory(it: BeliHeadModel) {
    editHistory(it)
}

private fun PembelianViewModel.onDeleteHistory(it: BeliHeadModel) {
    deleteHistory(it)
}

private fun PembelianViewModel.onUndeleteHistory(it: BeliHeadModel) {
    undeleteHistory(it)
}

private fun PembelianViewModel.onOpenDetail(it: BeliHeadModel) {
    openDetail(it)
}
